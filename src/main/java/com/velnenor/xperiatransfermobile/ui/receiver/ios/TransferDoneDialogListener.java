/*
 * Dialog button handler that resets the transfer screen's state, sets the fixed result code 71254
 * and finishes it, in that order.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

class TransferDoneDialogListener implements DialogInterface.OnClickListener {
    final TransferActivity activity;

    TransferDoneDialogListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.resetState();
        activity.setResult(71254);
        activity.finish();
    }
}
