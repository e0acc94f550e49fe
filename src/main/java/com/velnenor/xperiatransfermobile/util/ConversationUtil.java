/*
 * Handles making this app the default SMS handler during a restore and later handing that role
 * back. setAsDefaultSmsApp saves the current default package in preferences before asking the user
 * to switch. requestResetDefaultSmsApp reads that saved package to ask for the reverse, so the
 * first must run before the second. The shouldRequestDefaultSmsAppPermission overloads ask only
 * when restore goes through content providers, conversations are selected for transfer, and the
 * app is not already the default. scheduleDefaultSmsAppReminder sets a one-off alarm that
 * broadcasts a reminder to NotificationHandler.
 */
package com.velnenor.xperiatransfermobile.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.annotation.NonNull;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentType2;

public class ConversationUtil {
    public static final int REQUEST_CODE_DEFAULT_SMS_APP = 1478;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, which is thirty minutes added to elapsed realtime for the
     * reminder alarm.
     */
    private static final int DELAY_SMS_APP_NOTIFICATION = 1000 * 60 * 30;

    private ConversationUtil() {
    }

    /**
     * Does nothing unless the KitKat check passes; the SMS receivers are enabled before the change
     * is requested.
     */
    public static void setAsDefaultSmsApp(Activity activity, int requestCode) {
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.KITKAT)) {
            ((TransferApplication) activity.getApplicationContext()).enableSmsReceivers();

            String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(activity);
            //save the current default sms package so it can be restored later
            XTPreferences.saveDefaultSmsApplication(activity,
                    defaultSmsApp);

            Intent intent =
                    new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            // Naming this app's own package makes the system dialog offer this app as the new
            // default.
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The outcome arrives in the activity's onActivityResult under the given requestCode.
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Create an intent for asking the user to change the default sms app back depending on
     * android version.
     */
    public static void requestResetDefaultSmsApp(Activity activity, int requestCode) {
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.KITKAT)) {
            // This is the package saved by setAsDefaultSmsApp, so it names the app that was
            // default before the switch.
            String defaultSmsApp = XTPreferences.getDefaultSmsApplication(activity);
            Intent intent;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                // Android Q behaviour
                intent =
                        new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            } else {
                intent =
                        new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            }
            // The saved package is put as the extra on both intent kinds, including the settings
            // screen used on API levels above P.
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsApp);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Compares this app's package with the system's current default; below the KitKat check it is
     * always false.
     */
    public static boolean isDefaultSmsApp(Context context) {
        return DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.KITKAT)
                && context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * Reads the content database to see whether conversations are set for transfer.
     *
     * @return true if the default sms permission should be asked
     */
    public static boolean shouldRequestDefaultSmsAppPermission(@NonNull Application app) {
        return shouldRequestDefaultSmsAppPermission(app, isConversationSetForTransfer(app));
    }

    public static boolean shouldRequestDefaultSmsAppPermission(@NonNull Context context) {
        return shouldRequestDefaultSmsAppPermission((Application) context.getApplicationContext());
    }

    /**
     * The checks short-circuit left to right, so isDefaultSmsApp is queried only when provider
     * restore applies and conversations are set.
     */
    public static boolean shouldRequestDefaultSmsAppPermission(@NonNull Application app, boolean isSet) {
        return DeviceManager.shouldUseContentProvidersForRestore(app.getApplicationContext()) && isSet
                && !isDefaultSmsApp(app.getApplicationContext());
    }

    /**
     * Same checks as the Application overload; passing an Application picks that overload, because
     * it is the more specific type.
     */
    public static boolean shouldRequestDefaultSmsAppPermission(@NonNull Context context, boolean isSet) {
        return DeviceManager.shouldUseContentProvidersForRestore(context.getApplicationContext()) && isSet
                && !isDefaultSmsApp(context.getApplicationContext());
    }

    /**
     * Stops at the first CONVERSATIONS item that is both selected and matching; an empty item list
     * gives false.
     */
    public static boolean isConversationSetForTransfer(Application app) {
        boolean isSet = false;
        for (ContentItem info : ((TransferApplication) app)
                .getContentStore().getItems(ContentObservers.ContentEvent.TRANSFER)) {
            if (info.getContentType() == ContentType2.CONVERSATIONS && info.isSelectedAndMatching()) {
                isSet = true;
                break;
            }
        }
        return isSet;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so calling this again
     * replaces the pending alarm instead of adding a second.
     */
    public static void scheduleDefaultSmsAppReminder(Context context) {
        Intent launched = new Intent(context, NotificationHandler.class);
        launched.putExtra("defaultSmsAppNotification", true);
        long elapsedRealtime =
                SystemClock.elapsedRealtime();
        // For example, an elapsedRealtime of 5,000 gives a timeout of 1,805,000. Because the alarm
        // uses ELAPSED_REALTIME_WAKEUP, clock changes do not affect it and it wakes the device.
        long timeout = elapsedRealtime + DELAY_SMS_APP_NOTIFICATION;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeout,
                PendingIntent.getBroadcast(context, 0, launched, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
