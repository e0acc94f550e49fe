package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.content.Context;

import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Callback for when the cleanup has finished
 */
class CleanupFinishedCallback implements TempDirCleaner.CleanupCallback {
    final SdCardBackupListActivity activity;

    CleanupFinishedCallback(SdCardBackupListActivity activity){
        this.activity = activity;
    }

    @Override
    public void onCleanedUp() {
        TransferLogger.debug("Cleanup finished");
        // Only start once, and not while a resume is pending.
        if(!activity.loadingStarted && !activity.isResumePending()) {
            activity.loadingStarted = true;
            activity.sdCardHandler.startExtraction((Context) activity);
        }
    }
}
