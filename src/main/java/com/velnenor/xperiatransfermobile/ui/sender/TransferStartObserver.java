/*
 * Observer that begins the sender transfer when a ContentObservable reports a non-empty item list.
 * Every non-empty update calls beginTransfer again.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * A simple observer that starts the transfer once content is available.
 */
class TransferStartObserver implements Observer {

    final SenderExtractionActivity activity;

    /**
     * @param activity the SenderExtractionActivity.
     */
    TransferStartObserver(SenderExtractionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Updates from any other Observable are ignored.
        if (observable instanceof ContentObservers.ContentObservable) {
            // data must be an ArrayList. Any other type throws ClassCastException, and null throws
            // NullPointerException at size().
            ArrayList<?> items = (ArrayList<?>) data;
            // An empty list means there is nothing to send yet, so the transfer is not begun.
            if (items.size() == 0) {
                return;
            }
            TransferLogger.debug("sender startTransfer");
            activity.senderSession.beginTransfer();
        }
    }

}
