/*
 * Handles each message that the progress timer sends, either refreshing the rotating status text
 * on the view and its listener or stopping the timer.
 */
package com.velnenor.xperiatransfermobile.ui.custom.progress;

import android.os.Handler;
import android.os.Message;

class MessageHandlerCallback implements Handler.Callback {
    private final BaseContentProgressView view;

    MessageHandlerCallback(final BaseContentProgressView view) {
        this.view = view;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // The text is shown when receiving, or when uploading while the pending content is still
        // being extracted; an upload whose extraction is done stops the timer instead.
        if (!view.uploading || !view.pendingContent.isExtractionDone()) {
            final String statsMessage = view.statusMessage();
            if (null != view.listener) view.listener.onMessage(statsMessage);
            view.contentTextView.setText(statsMessage);
        } else {
            view.stopTimer();
        }
        // Returning true marks the message as handled, so the Handler does not go on to its own
        // handleMessage.
        return true;
    }
}
