package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SDCardDeviceModeActivity;

/**
 * Positive action for the SD card permission dialog: on SDK levels above P it opens
 * SDCardDeviceModeActivity inside the app, otherwise it sends the storage volume access settings
 * action. It never closes the dialog itself; ButtonClickListener dismisses it after this call.
 */
class SdCardPermissionClickListener implements DialogInterface.OnClickListener {
    final SdCardPermissionDialog dialog;
    final Activity activity;

    SdCardPermissionClickListener(SdCardPermissionDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int num) {
        Intent intent;

        // Same threshold as SdCardPermissionDialog, so the screen opened matches the OK or
        // Settings label shown.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            intent = new Intent(activity, SDCardDeviceModeActivity.class);
        } else {
            intent = new Intent("android.settings.STORAGE_VOLUME_ACCESS_SETTINGS");
        }

        dialog.startActivity(intent);
    }
}
