package com.velnenor.xperiatransfermobile.receivers;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import com.velnenor.xperiatransfermobile.util.NotificationHandler;

import java.util.concurrent.TimeUnit;

/**
 * Receives the broadcast when the device has booted
 * to show the notification about Xperia Transfer.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores null intents and every action except BOOT_COMPLETED.
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
          return;
        }

        // Is this device eligible for the Promotion notification?
        if (DeviceManager.isSonyXperiaPlatform(context)) {
            // Is this the first boot-up?
            if (!isUserSetupComplete(context)) {
                // Schedules only when all three hold: eligible, setup not yet complete, and not
                // isSupportedDevice.
                if (DeviceManager.shouldDisableXTM()) {
                    // Show notification after some delay.
                    scheduleNotification(context);
                }
            }
        }
    }

    /**
     * Creates an Intent for the promotion notification and schedules this Intent to be delivered
     * at some fixed time in the future.
     * @param context Used to create the Intent and to access the AlarmManager.
     */
    private void scheduleNotification(Context context) {
        // Create an Intent for the promotion notification
        Intent promoNotificationIntent = new Intent(context, NotificationHandler.class);
        promoNotificationIntent.putExtra("promoNotification", true);

        // Set schedule to time now + 30 minutes.
        long schedule = SystemClock.elapsedRealtime()
                + TimeUnit.MINUTES.toMillis(30);

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent. A second set
        // with it replaces the earlier alarm, so at most one promo alarm is pending.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context, 0, promoNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, schedule, alarmIntent);
    }

    /**
     * Checks whether the user has completed the device setup.
     *
     * @param context Used to access content resolver.
     * @return True if the user has already completed the device setup.
     */
    private boolean isUserSetupComplete(Context context) {
        // A missing setting reads as 0 and counts as setup not complete.
        return Settings.Secure.getInt(context.getContentResolver(),
                "user_setup_complete", 0) == 1;
    }

}
