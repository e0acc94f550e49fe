/*
 * Handles the retry choice: while a restore handler exists and music is active, it resets the
 * music item to NOT_STARTED and restarts the restore; otherwise it closes the dialog, aborts the
 * transfer, stops the controller and finishes the screen.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

class TransferRetryDialogListener implements DialogInterface.OnClickListener {
    final TransferActivity activity;

    TransferRetryDialogListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.restoreHandler != null && activity.musicActive) {
            TransferLogger.debug("retry music");
            // Resetting the state first makes the music item count as not started again.
            activity.itemManager.findItem(ContentType2.MUSIC).setTransferState(TransferResult.NOT_STARTED);
            activity.restoreHandler.startRestore();
        } else {
            dialog.cancel();
            activity.abortTransfer();
            activity.transferController.setRunning(false);
            activity.finish();
        }
    }
}
