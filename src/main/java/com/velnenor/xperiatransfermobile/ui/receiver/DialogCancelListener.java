/*
 * Dialog button handler that only cancels the dialog it belongs to, leaving the transfer and the
 * activity untouched.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {

    final ReceiverTransferActivity activity;

    DialogCancelListener(ReceiverTransferActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        dialog.cancel();
    }

}
