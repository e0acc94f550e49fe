package com.velnenor.xperiatransfermobile.ui.receiver.sdcard;

import android.content.DialogInterface;

/**
 * Deletes the backup that was restored from the SD card.
 */
class DeleteBackupListener implements DialogInterface.OnClickListener {
    final SdCardRestoreCompleteActivity activity;

    DeleteBackupListener(SdCardRestoreCompleteActivity activity) {
        this.activity = activity;
    }

    /**
     * Starts the temp dir cleanup; the screen closes only after SdCardClearedCallback fires.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        activity.deleteBackup();
    }
}
