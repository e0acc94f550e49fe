/*
 * Stand-in for the maker's analytics helper library com.velnenor.gagtmhelper.GaGtmSystemSetting
 * (not published). The system setting that allows reporting is never present: reporting is off.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;

public class GaGtmSystemSetting {
    public static boolean isSomcGaEnabled(Context context) {
        return false;
    }
}
