package com.velnenor.xperiatransfermobile.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Handles the final steps of application update and then disables this receiver.
 */
public class ApplicationUpdatedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag is written only when it is still unset, so it is stored once no matter how
        // often this broadcast arrives.
        if (!AppPreferences.isUpdateHandled(context)) {
            // Mark the update as already handled.
            AppPreferences.setUpdateHandled(context, true);
        }
        // Disabling this component with DONT_KILL_APP keeps the app process running; the receiver
        // then gets no further broadcasts until it is enabled again.
        ComponentName updateMonitor = new ComponentName(context, ApplicationUpdatedReceiver.class);
        PackageManager packageManager = context.getPackageManager();

        // One time is enough, so disable this receiver after it has run.
        packageManager.setComponentEnabledSetting(updateMonitor,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
