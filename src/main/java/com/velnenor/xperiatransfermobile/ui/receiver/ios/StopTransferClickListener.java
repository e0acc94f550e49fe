package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

/**
 * Listener for the button pressed at the stop transfer dialog.
 */
class StopTransferClickListener implements DialogInterface.OnClickListener {

    /** The controlled activity. */
    final TransferActivity activity;

    /**
     * Constructor
     * @param transferActivity the given activity.
     */
    StopTransferClickListener(TransferActivity transferActivity) {
        activity = transferActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button of the stop dialog ends up here, because which is not checked. The flag
        // passed is always false.
        activity.handleStopTransfer(false);
    }
}
