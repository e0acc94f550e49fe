package com.velnenor.xperiatransfermobile.ui.sender;

import android.content.DialogInterface;

/**
 * Listener for cancel confirmations during the transfer.
 */
class TransferCancelConfirmListener implements DialogInterface.OnClickListener {

    final SenderTransferActivity activity;

    /**
     * constructor.
     *
     * @param activity
     *            the activity
     */
    TransferCancelConfirmListener(SenderTransferActivity activity) {
        this.activity = activity;
    }

    /**
     * The session stops before the dialog closes and the activity tears down; the result screen
     * comes last, after teardown.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.senderSession.stopTransfer();
        dialog.cancel();
        activity.tearDown();
        activity.showResultScreen();
    }
}
