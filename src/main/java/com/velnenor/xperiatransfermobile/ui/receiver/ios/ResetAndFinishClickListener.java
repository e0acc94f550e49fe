package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

/**
 * Listener for the button at the finish dialog.
 */
class ResetAndFinishClickListener implements DialogInterface.OnClickListener {

    /** The controlled activity. */
    final TransferActivity activity;

    /**
     * Constructor
     * @param activity the given activity.
     */
    ResetAndFinishClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismisses first, then clears counters and stops sync before the cancellation is
        // announced and the activity closes.
        dialog.cancel();
        activity.transferSettings.setTransferredCount(0);
        activity.transferSettings.setTransferredSize(0L);
        activity.stopSync();
        activity.notifyTransferCancelled();
        activity.finish();
    }
}
