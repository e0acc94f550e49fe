/*
 * Applies one colour to the progress bar, the content count and the estimated-time text so that
 * all three match; the colour comes from the view's pickColor with border set to false.
 */
package com.velnenor.xperiatransfermobile.ui.custom.progress;

class ColorRunnable implements Runnable {
    private final BaseContentProgressView view;

    ColorRunnable(final BaseContentProgressView view) {
        this.view = view;
    }

    @Override
    public void run() {
        final int color = view.pickColor(false);
        view.progressBar.setColor(color);
        view.contentCountView.setTextColor(color);
        view.estimatedTimeView.setTextColor(color);
    }
}
