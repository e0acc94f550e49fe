/*
 * Dialog button handler that finishes the SD card device-mode screen and removes its task from
 * recents, ignoring which button was pressed.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.content.DialogInterface;

class FinishAndRemoveTaskListener implements DialogInterface.OnClickListener {
    final SDCardDeviceModeActivity activity;

    FinishAndRemoveTaskListener(SDCardDeviceModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishAndRemoveTask();
    }
}
