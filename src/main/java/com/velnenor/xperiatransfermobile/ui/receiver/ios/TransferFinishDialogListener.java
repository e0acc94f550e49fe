/*
 * Dialog button handler whose only action is to finish the transfer screen, with no reset or
 * result code set.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

class TransferFinishDialogListener implements DialogInterface.OnClickListener {
    final TransferActivity activity;

    TransferFinishDialogListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
