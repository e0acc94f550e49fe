/*
 * Copies the view's current progress info onto the screen. It sets the status text, clamps the
 * percentage and passes it with the info's category to updateContent, showing the time estimate
 * when allowed.
 */
package com.velnenor.xperiatransfermobile.ui.custom.progress;

import com.velnenor.xperiatransfermobile.content.ContentItem;

class ProgressRefreshRunnable implements Runnable {
    private final BaseContentProgressView view;

    ProgressRefreshRunnable(final BaseContentProgressView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Nothing is shown until progress info has been set.
        if (view.progressInfo == null) {
            return;
        }
        view.contentSizeView.setText(view.statusText);
        int progress;
        // progress is capped at 100
        if ((int) view.progressInfo.getProgress() <= 100) {
            // The cast truncates, so 42.9 shows as 42, while 137.6 casts to 137 and takes the else
            // branch as 100.
            progress = (int) view.progressInfo.getProgress();
        } else {
            progress = 100;
        }
        final ContentItem content = view.progressInfo.getCategory();
        if (content != null) {
            // While uploading, the estimate waits until this category's extraction is done.
            if (!view.uploading || content.isExtractionDone()) {
                view.showEstimate();
            }
            view.updateContent(progress, content);
        }
    }
}
