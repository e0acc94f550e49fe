package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

/**
 * Listener for the button at the finish dialog.
 */
class FinishOnClickListener implements DialogInterface.OnClickListener {

    /** The controlled activity. */
    final TransferActivity activity;

    /**
     * Constructor
     * @param activity the given activity.
     */
    FinishOnClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Closes only the activity. Unlike the reset listeners, counters and sync are left as they
        // are.
        activity.finish();
    }
}
