/*
 * Picks the settings table by its area name and writes the key with that table's putString. Every
 * outcome, including bad arguments and exceptions, becomes an int status instead of reaching the
 * native caller.
 */
package com.velnenor.xperiatransfer.libxt;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Writes one merged setting into the "system", "global" or "secure" settings table. Called from
 * native code through ContentProviderMerger.outputSetting. Returns 1 when written, 0 otherwise.
 */
public class SettingsMerger {

    public static int outputSetting(Context context, String settingsArea, String key, String value) {
        // A null value is not rejected; it is handed to putString.
        if (context == null || settingsArea == null || key == null) {
            return 0;
        }
        ContentResolver cr = context.getContentResolver();
        try {
            boolean written;
            // The area names must match exactly, so "System" is an unknown area and returns 0.
            if ("system".equals(settingsArea)) {
                written = Settings.System.putString(cr, key, value);
            } else if ("global".equals(settingsArea)) {
                written = Settings.Global.putString(cr, key, value);
            } else if ("secure".equals(settingsArea)) {
                written = Settings.Secure.putString(cr, key, value);
            } else {
                return 0;
            }
            return written ? 1 : 0;
        } catch (Exception e) {
            Log.i("libxt", "Setting " + settingsArea + "/" + key + " failed");
            return 0;
        }
    }
}
