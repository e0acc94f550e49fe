/*
 * Cancel-button handler for the waiting screen. It closes the dialog, stops waiting, restores the
 * device name if connected, cleans up and marks the transfer failed.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.content.TransferStatus;

class WaitingCancelListener implements DialogInterface.OnClickListener {

    final ReceiverWaitingTransferActivity activity;

    WaitingCancelListener(ReceiverWaitingTransferActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        dialog.cancel();
        activity.stopWaiting();
        // The device name is restored only once a connection exists.
        if (activity.connected) {
            activity.connection.restoreDeviceName();
        }
        activity.cleanUp();
        activity.updateState(TransferStatus.TRANSFER_FAILED);
    }

}
