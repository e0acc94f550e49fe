/*
 * Speed test listener for the restore list: when the tracker reports the test done, it posts a
 * RestoreListUiUpdater with the loaded items to the activity's UI thread.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import java.util.ArrayList;

import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;

class RestoreListUiCallback implements TransferProgressTracker.SpeedTestListener {
    final LoadRestoreListTask owner;
    final ArrayList items;
    final ArrayList itemsCopy;

    RestoreListUiCallback(LoadRestoreListTask loadTask, ArrayList items, ArrayList itemsCopy) {
        this.owner = loadTask;
        this.items = items;
        this.itemsCopy = itemsCopy;
    }

    @Override
    public void onSpeedTestDone() {
        owner.activity.runOnUiThread(new RestoreListUiUpdater(this));

    }
}
