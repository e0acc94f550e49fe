/*
 * Dialog button handler for the transfer screen that only cancels the clicked dialog. onClick
 * never reads the stored SenderTransferActivity.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import android.content.DialogInterface;

/**
 * Listener for dismissing a dialog.
 */
class DismissClickListener implements DialogInterface.OnClickListener {

    final SenderTransferActivity activity;

    /**
     * @param activity the SenderTransferActivity.
     */
    DismissClickListener(SenderTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel() also fires the dialog's cancel listener, if one is set, before dismissing it.
        dialog.cancel();
    }
}
