/*
 * Dialog button handler that cancels the dialog and then calls the activity's onFinish, passing
 * null as its only argument.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class WaitingDialogFinishListener implements DialogInterface.OnClickListener {
    final ReceiverWaitingTransferActivity activity;

    WaitingDialogFinishListener(ReceiverWaitingTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        activity.onFinish(null);
    }
}
