/*
 * Observer that takes the content item list for the waiting-receiver screen, updates the selection
 * for eligible items and marks content as ready.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

class ContentUpdateObserver implements Observer {
    final ReceiverWaitingTransferActivity activity;

    ContentUpdateObserver(ReceiverWaitingTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void update(final Observable observable, final Object arg) {
        // arg must be an ArrayList of ContentItem; another type throws ClassCastException, and
        // null throws NullPointerException at size().
        ArrayList<ContentItem> data = (ArrayList<ContentItem>) arg;

        // An empty list leaves contentReady and the content view untouched.
        if (data.size() > 0) {
            // Update the selection of supported items that fit in the available space
            for (ContentItem item : data) {
                // Items failing either check keep their earlier state; passing items are enabled
                // only when hasPendingSize is true.
                if (item.isMatching() && item.isFitsSpace()) {
                    item.setEnabled(item.hasPendingSize());
                    activity.contentSelection.updateItem(item);
                }
            }
            // ContentListVisibilityObserver shows the content only once this flag is true.
            activity.contentReady = true;
            activity.updateContentView(data);
            TransferLogger.debug("Content view updated, but not visible yet");
        }
    }
}
