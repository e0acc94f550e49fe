/*
 * Reads and writes single keys in the app's shared preferences, each read with a fixed or
 * caller-supplied default. Writes use apply, which commits in memory at once and saves to disk
 * without blocking the caller. The pin pairing and voucher flags are only read here, the app
 * matching step is only written, and the reminder flag is both read and written.
 */
package com.velnenor.xperiatransfermobile.util;

import android.content.Context;

/**
 * Stored flags for pairing and iOS app matching: the pairing method, the voucher header, the
 * app matching step, event status values and the app matching reminder.
 */
public class ConnectionUtils {

    private static final String USE_PIN_PAIRING = "use_pin_pairing";
    private static final String SHOW_VOUCHER = "show_voucher";
    private static final String APP_MATCHING_STEP = "app_matching_step";
    private static final String APP_MATCHING_REMINDER_SCHEDULED = "app_matching_reminder_scheduled";

    /**
     * defaultValue is used only while nothing is stored under the key.
     */
    public static boolean usePinPairing(Context context, boolean defaultValue) {
        return AppPreferences.getPreferences(context).getBoolean(USE_PIN_PAIRING, defaultValue);
    }

    public static boolean showVoucher(Context context) {
        return AppPreferences.getPreferences(context).getBoolean(SHOW_VOUCHER, false);
    }

    public static void setStep(Context context, int step) {
        AppPreferences.getPreferences(context).edit().putInt(APP_MATCHING_STEP, step).apply();
    }

    /**
     * The key comes from the caller, so a caller passing one of the constant key strings would
     * overwrite that flag.
     */
    public static void setEventStatus(Context context, String key, String status) {
        AppPreferences.getPreferences(context).edit().putString(key, status).apply();
    }

    /**
     * False until setAppMatchingReminderScheduled stores true.
     */
    public static boolean isAppMatchingReminderScheduled(Context context) {
        return AppPreferences.getPreferences(context).getBoolean(APP_MATCHING_REMINDER_SCHEDULED, false);
    }

    public static void setAppMatchingReminderScheduled(Context context, boolean scheduled) {
        AppPreferences.getPreferences(context).edit()
                .putBoolean(APP_MATCHING_REMINDER_SCHEDULED, scheduled).apply();
    }
}
