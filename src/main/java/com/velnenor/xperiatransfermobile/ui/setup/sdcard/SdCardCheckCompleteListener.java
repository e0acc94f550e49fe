/*
 * Continues the device-mode flow once the temp directory cleanup finishes. The waiting dialog is
 * dismissed and the cleanup flag cleared before startTransfer(true) runs.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;

class SdCardCheckCompleteListener implements TempDirCleaner.CleanupCallback {

    final SDCardDeviceModeActivity activity;

    SdCardCheckCompleteListener(SDCardDeviceModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCleanedUp() {
        activity.dismissCurrentDialog();
        activity.setCleanupInProgress(false);
        activity.startTransfer(true);
    }
}
