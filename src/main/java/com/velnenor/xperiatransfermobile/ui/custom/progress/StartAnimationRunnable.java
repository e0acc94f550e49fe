/*
 * Turns on the progress bar's spinning state, then posts the view's hideRunnable to the handler so
 * that step runs afterwards.
 */
package com.velnenor.xperiatransfermobile.ui.custom.progress;

class StartAnimationRunnable implements Runnable {

    private final BaseContentProgressView view;

    StartAnimationRunnable(final BaseContentProgressView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.progressBar.setSpinning(true);
        view.handler.post(view.hideRunnable);
    }
}
