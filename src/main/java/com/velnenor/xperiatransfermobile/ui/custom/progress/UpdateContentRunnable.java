/*
 * Holds one content item so that a later post can call updateContent with it. The view's
 * extractionStep is read when the runnable runs, not when it is constructed.
 */
package com.velnenor.xperiatransfermobile.ui.custom.progress;

import com.velnenor.xperiatransfermobile.content.ContentItem;

class UpdateContentRunnable implements Runnable {
    private final BaseContentProgressView view;
    private final ContentItem content;

    UpdateContentRunnable(final BaseContentProgressView view, final ContentItem content) {
        this.view = view;
        this.content = content;
    }

    @Override
    public void run() {
        view.updateContent(view.extractionStep, content);
    }
}
