/*
 * Handles the confirm button after a failed transfer. It tears down the activity, stops and
 * disconnects the sender session, and marks progress as TRANSFER_FAILED. It then shows the result
 * screen.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.content.TransferStatus;

class TransferFailedConfirmListener implements DialogInterface.OnClickListener {

    final SenderTransferActivity activity;

    /**
     * constructor.
     *
     * @param activity the activity
     */
    TransferFailedConfirmListener(SenderTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.tearDown();
        activity.senderSession.stopTransfer();
        activity.senderSession.disconnect();
        // The failed status is set on the progress screen before the result screen is shown.
        activity.updateProgressScreen(TransferStatus.TRANSFER_FAILED);
        activity.showResultScreen();
    }
}
