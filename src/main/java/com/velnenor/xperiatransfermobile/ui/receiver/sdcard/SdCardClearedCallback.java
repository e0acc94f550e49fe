/*
 * Closes the restore complete screen once the temp directory cleanup reports that it is done;
 * deleteBackup passes this callback, so the progress dialog stays up until then.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.sdcard;

import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;

/**
 * Notifies when SD cleaner is done.
 */
class SdCardClearedCallback implements TempDirCleaner.CleanupCallback {
    final SdCardRestoreCompleteActivity activity;

    SdCardClearedCallback(SdCardRestoreCompleteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCleanedUp() {
        activity.dismissAndFinish();
    }
}
