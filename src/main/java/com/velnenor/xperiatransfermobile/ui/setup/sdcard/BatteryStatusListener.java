/*
 * Reacts to the battery check for the SD card device-mode screen: a passed check resumes a pending
 * restore or reports BATTERY_LEVEL_OK, while a stop or release reports BATTERY_LEVEL_LOW.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import com.velnenor.xperiatransfermobile.util.sdcard.SdCardStateCheck;
import com.velnenor.xperiatransfermobile.communication.NetworkCallbacks;

class BatteryStatusListener implements NetworkCallbacks {

    final SDCardDeviceModeActivity activity;

    BatteryStatusListener(SDCardDeviceModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        if (activity.pendingRestore) {
            activity.startTransfer(false);
        } else {
            activity.handleBackupState(SdCardStateCheck.SdCardState.BATTERY_LEVEL_OK);
        }
    }

    @Override
    public void onStop() {
        // A stop is reported exactly like a release, as low battery.
        onRelease();
    }

    @Override
    public void onRelease() {
        activity.handleBackupState(SdCardStateCheck.SdCardState.BATTERY_LEVEL_LOW);
    }
}
