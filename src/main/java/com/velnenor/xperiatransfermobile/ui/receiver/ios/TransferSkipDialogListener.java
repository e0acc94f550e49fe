/*
 * Handles the skip choice: while a restore handler exists and music is active, it deselects the
 * music item and restarts the restore without it; otherwise it closes the dialog, skips the
 * transfer, stops the controller and finishes the screen.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

class TransferSkipDialogListener implements DialogInterface.OnClickListener {
    final TransferActivity activity;

    TransferSkipDialogListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.restoreHandler != null && activity.musicActive) {
            TransferLogger.info("skip music");
            activity.itemManager.findItem(ContentType2.MUSIC).setEnabled(false);
            activity.restoreHandler.startRestore();
        } else {
            dialog.cancel();
            activity.skipTransfer();
            activity.transferController.setRunning(false);
            activity.finish();
        }
    }
}
