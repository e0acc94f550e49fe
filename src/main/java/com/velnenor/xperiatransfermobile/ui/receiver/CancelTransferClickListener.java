/*
 * Carries out a confirmed cancel on the receiver: it closes the dialog, stops and resets the
 * transfer, disconnects, marks it cancelled, ends restore tracking and reporting, then notifies
 * the activity.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

class CancelTransferClickListener implements DialogInterface.OnClickListener {
    final ReceiverTransferActivity activity;

    CancelTransferClickListener(ReceiverTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        // The controller's imports are cancelled before it is detached from the communicator, so
        // no queued item is started in between.
        activity.transferController.stopTransfer();
        activity.resetProgress();
        activity.transferController.disconnect();
        // The status is already TRANSFER_CANCELLED by the time onTransferCancelled runs.
        activity.setTransferStatus(TransferStatus.TRANSFER_CANCELLED);
        TransferProgressTracker.getInstance().cancelRestore();
        IddReporter.setCancelledStatus();
        activity.onTransferCancelled();
    }
}
