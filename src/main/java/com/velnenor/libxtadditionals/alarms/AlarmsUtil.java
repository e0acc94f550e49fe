package com.velnenor.libxtadditionals.alarms;

import android.content.Context;
import android.net.Uri;

/**
 * Access to the alarm clock provider of the organizer app.
 */
public class AlarmsUtil {

    private static final String ALARM_PROVIDER = "content://com.sonyericsson.organizer/";

    private AlarmsUtil() {
    }

    /**
     * Returns a URI of the table in the organizer's alarm provider.
     */
    public static Uri getAlarmUriForTable(String tableName) {
        return Uri.parse(ALARM_PROVIDER + tableName);
    }

    /**
     * True when the organizer app that holds the alarm provider is installed and enabled.
     */
    public static boolean isAlarmAppInstalledAndEnabled(Context context) {
        return context.getPackageManager().resolveContentProvider("com.sonyericsson.organizer", 0) != null;
    }
}
