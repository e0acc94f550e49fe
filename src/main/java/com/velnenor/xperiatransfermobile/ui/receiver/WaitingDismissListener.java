/*
 * Dialog button handler for the waiting screen that only cancels the dialog, leaving the waiting
 * state unchanged.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

class WaitingDismissListener implements DialogInterface.OnClickListener {

    final ReceiverWaitingTransferActivity activity;

    WaitingDismissListener(ReceiverWaitingTransferActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        dialog.cancel();
    }

}
