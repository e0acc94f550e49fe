package com.velnenor.xperiatransfermobile.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The self-disable runs on both branches and the setting persists, so later boots skip this
 * receiver until something re-enables it.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // on supported devices the component is switched off and boot initialization runs;
        // otherwise the component is switched back on
        if (DeviceSupportChecker.isSupported(context)) {
            DeviceManager.setLauncherIconEnabled(context, false);
            BootInitializer.initialize(context);
        } else {
            DeviceManager.setLauncherIconEnabled(context, true);
        }

        // disable this receiver so it only runs once
        ComponentName componentName = new ComponentName(context, BootCompletedReceiver.class);
        PackageManager packageManager = context.getPackageManager();
        // DONT_KILL_APP keeps this process running while the component state changes.
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
