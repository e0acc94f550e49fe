/*
 * Once temp-dir cleanup reports it is done, logs it and has the restore list activity build its
 * content list, so loading starts only after cleanup.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Callback for when the cleanup has finished
 */
class RestoreCleanupCallback implements TempDirCleaner.CleanupCallback {
    final SdCardRestoreListActivity activity;

    RestoreCleanupCallback(SdCardRestoreListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCleanedUp() {
        TransferLogger.debug("Cleanup finished");
        activity.initContentList();
    }
}
