/*
 * Dialog button handler on the Wi-Fi paused screen that closes the dialog, stops the iOS
 * background service and finishes the activity, in that order.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;
import android.content.Intent;

import com.velnenor.xperiatransfermobile.ios.iossync.app.IOSBackgroundService;

class WifiPausedOkListener implements DialogInterface.OnClickListener {
    final WifiPausedActivity activity;

    WifiPausedOkListener(WifiPausedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
        activity.stopService(new Intent(activity, IOSBackgroundService.class));
        activity.finish();
    }
}
