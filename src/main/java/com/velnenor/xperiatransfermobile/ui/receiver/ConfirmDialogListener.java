/*
 * Positive-button handler of the receiver's confirm dialog: it stops the transfer in the activity
 * first and then in the activity's transfer session.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {

    final ReceiverTransferActivity activity;

    ConfirmDialogListener(ReceiverTransferActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        activity.stopTransfer();
        activity.transferSession.stopTransfer();
    }

}
