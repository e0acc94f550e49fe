/*
 * Dialog button handler for the waiting screen's back choice, which cancels the dialog first.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class WaitingDialogBackListener implements DialogInterface.OnClickListener {
    final ReceiverWaitingTransferActivity activity;

    WaitingDialogBackListener(ReceiverWaitingTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        // Once content is ready the receiver controller stops the transfer and the screen stays
        // open; before that, waiting stops and the screen finishes.
        if (activity.contentReady) {
            activity.receiverController.stopTransfer();
        } else {
            activity.stopWaiting();
            activity.finish();
        }
    }
}
