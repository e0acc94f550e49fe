/*
 * Opens the SMS app chosen for this device: the stored default SMS package when the device
 * supports a default SMS app, otherwise a fixed fallback package.
 */
package com.velnenor.xperiatransfermobile.ui;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * Opens the messaging application.
 */
class OpenMessagesClickListener implements View.OnClickListener {

    final FinishActivity activity;

    OpenMessagesClickListener(FinishActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String smsPackage = "com.sonyericsson.conversations";
        // On devices with default SMS support, the stored package replaces the fallback.
        if (DeviceManager.isDefaultSmsSupported(activity.getApplicationContext())) {
            smsPackage = AppPreferences.getDefaultSmsApplicationPackage(activity
                    .getApplicationContext());
        }

        // An empty package, or one without a resolvable launch intent, makes the click do nothing.
        if (!TextUtils.isEmpty(smsPackage)) {
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(smsPackage);
            if (launchIntent != null && launchIntent
                    .resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(launchIntent);
            }
        }
    }
}
