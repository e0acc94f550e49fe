/*
 * Dialog button handler that cancels the dialog and finishes the waiting screen without calling
 * stopWaiting, unlike the exit handler.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class WaitingDialogCloseListener implements DialogInterface.OnClickListener {
    final ReceiverWaitingTransferActivity activity;

    WaitingDialogCloseListener(ReceiverWaitingTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        activity.finish();
    }
}
