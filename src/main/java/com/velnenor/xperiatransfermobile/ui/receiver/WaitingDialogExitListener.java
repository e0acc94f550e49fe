/*
 * Dialog button handler that cancels the dialog, stops waiting and then finishes the waiting
 * screen, whether or not content is ready.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class WaitingDialogExitListener implements DialogInterface.OnClickListener {
    final ReceiverWaitingTransferActivity activity;

    WaitingDialogExitListener(ReceiverWaitingTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        activity.stopWaiting();
        activity.finish();
    }
}
