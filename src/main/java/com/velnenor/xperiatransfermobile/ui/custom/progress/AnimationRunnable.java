/*
 * Redraws the shared view's progress bar and, while the bar reports that it is spinning, reposts
 * itself on the view's handler every 10 ms, which keeps the animation loop running.
 */
package com.velnenor.xperiatransfermobile.ui.custom.progress;

class AnimationRunnable implements Runnable {

    private final BaseContentProgressView view;

    AnimationRunnable(final BaseContentProgressView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.progressBar.invalidate();
        // keep redrawing while the bar is animating
        if (view.progressBar.isSpinning()) {
            view.handler.postDelayed(this, 10);
        }
    }
}
