/*
 * Cancels a music transfer from its dialog. It zeroes the activity's transferred count and size,
 * and marks music items with a database-corrupt result. It then stops the restore service and
 * rejects the content on the iOS device. Last, it closes the dialog and the activity.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;

/**
 * Listener for the button at the music cancellation dialog.
 */
class CancelMusicListener implements DialogInterface.OnClickListener {

    /** The controlled activity. */
    final TransferActivity activity;

    /**
     * Constructor
     * @param activity the given activity.
     */
    CancelMusicListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.transferSettings.setTransferredCount(0);
        activity.transferSettings.setTransferredSize(0L);
        activity.itemManager.updateItemState(ContentType2.MUSIC, TransferResult.ERROR_DATABASE_CORRUPT);
        activity.restoreHandler.stopService();
        activity.rejectContentInIosDevice();
        // The dialog is cancelled before the activity that owns it is finished.
        dialog.cancel();
        activity.finish();
    }
}
