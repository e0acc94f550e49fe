package com.velnenor.xperiatransfermobile.ui.receiver.sdcard;

import android.content.DialogInterface;

/**
 * Keeps the backup that was restored from the SD card.
 */
class KeepBackupListener implements DialogInterface.OnClickListener {
    final SdCardRestoreCompleteActivity activity;

    KeepBackupListener(SdCardRestoreCompleteActivity activity) {
        this.activity = activity;
    }

    /**
     * Skips cleanup and closes the dialog and the screen at once, leaving the backup in place.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        activity.dismissAndFinish();
    }
}
