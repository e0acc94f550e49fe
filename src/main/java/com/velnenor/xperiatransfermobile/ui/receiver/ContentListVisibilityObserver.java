package com.velnenor.xperiatransfermobile.ui.receiver;

import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

class ContentListVisibilityObserver implements Observer {
    final ReceiverWaitingTransferActivity activity;

    ContentListVisibilityObserver(ReceiverWaitingTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void update(final Observable observable, final Object data) {
        // Only content observables are handled. For them, data must be an ArrayList of
        // ContentItem, or the cast throws.
        if (observable instanceof ContentObservers.ContentObservable) {
            ArrayList<ContentItem> contentItemArrayList = (ArrayList<ContentItem>) data;
            TransferLogger.debug("list size: " + contentItemArrayList.size());

            // An empty list leaves every view as it is.
            boolean shouldAbort = contentItemArrayList.size() == 0;
            if (shouldAbort) {
                return;
            }

            // Content is shown only after ContentUpdateObserver has set contentReady. A connection
            // that is no longer started is reported instead.
            if (activity.connection.isStarted()) {
                if (activity.contentReady) {
                    activity.setProgressVisibility(View.GONE);
                    activity.setContentVisibility(View.VISIBLE);
                    activity.setHeaderTitle(R.string.transfer_title_ready_for);
                    activity.onContentShown();
                    TransferLogger.debug("Content view visible");
                }
            } else {
                activity.onSessionInactive();
            }
        }
    }
}
