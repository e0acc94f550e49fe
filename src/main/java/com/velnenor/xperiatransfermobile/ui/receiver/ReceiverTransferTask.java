/*
 * AsyncTask that sends one analytics event off the UI thread through the TransferAnalytics
 * singleton and returns nothing.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.util.TransferAnalytics;

class ReceiverTransferTask extends AsyncTask<TransferAnalytics.TrackingEvent, Integer, Void> {

    final ReceiverTransferActivity activity;

    ReceiverTransferTask(ReceiverTransferActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(TransferAnalytics.TrackingEvent... arguments)
    {
        // Only the first argument is tracked and any extra events are ignored; a call with no
        // arguments throws ArrayIndexOutOfBoundsException.
        TransferAnalytics.getInstance().trackEvent(arguments[0]);
        return null;
    }

}
