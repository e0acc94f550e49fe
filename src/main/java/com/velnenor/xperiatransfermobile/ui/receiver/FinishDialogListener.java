/*
 * Dialog button handler that ends the receiver transfer screen through its onFinish method,
 * passing null as the argument.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class FinishDialogListener implements DialogInterface.OnClickListener {

    final ReceiverTransferActivity activity;

    FinishDialogListener(ReceiverTransferActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        activity.onFinish(null);
    }

}
