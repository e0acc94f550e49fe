package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

/**
 * Listener for the button at the reset cancellation dialog.
 */
class ResetCancelClickListener implements DialogInterface.OnClickListener {

    /** The controlled activity. */
    final TransferActivity activity;

    /**
     * Constructor
     * @param activity the given activity.
     */
    ResetCancelClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Counters are zeroed before the cancel screen is shown. Unlike the reset-and-finish
        // listener, sync is not stopped here.
        activity.transferSettings.setTransferredCount(0);
        activity.transferSettings.setTransferredSize(0L);
        activity.showCancelTransferAndroid();
        dialog.cancel();
        activity.finish();
    }
}
