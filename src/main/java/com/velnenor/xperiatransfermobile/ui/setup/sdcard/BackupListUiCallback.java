/*
 * Speed test listener that posts a BackupListUiUpdater to the activity's UI thread once the
 * transfer tracker reports the speed test done.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;

class BackupListUiCallback implements TransferProgressTracker.SpeedTestListener {
    final SdCardBackupListActivity activity;
    /**
     * Kept untyped here; the updater casts it to List when it shows the items.
     */
    final Object data;

    BackupListUiCallback(SdCardBackupListActivity activity, Object data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void onSpeedTestDone() {
        activity.runOnUiThread(new BackupListUiUpdater(this));
    }
}
