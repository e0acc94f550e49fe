/*
 * Dialog button handler that closes the dialog first and then tells the transfer screen to cancel
 * the transfer.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

class TransferCancelDialogListener implements DialogInterface.OnClickListener {
    final TransferActivity activity;

    TransferCancelDialogListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        activity.cancelTransfer();
    }
}
