/*
 * Reads system properties through android.os.SystemProperties and asks PackageManager for USB
 * features.
 */
package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemProperties;

/**
 * System settings read by the cable transfer screens: system properties, MTP and cable support.
 */
public class SettingsUtil {

    public static String getSystemProperty(Context context, String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }

    public static boolean isMtpAvailable(Context context) {
        // True when the USB config string contains "mtp", for example "mtp,adb"; an unset property
        // gives "" and so false.
        return SystemProperties.get("sys.usb.config", "").contains("mtp");
    }

    public static boolean isCableSupported(Context context) {
        PackageManager pm = context.getPackageManager();
        // Support for either USB accessory or USB host counts as cable support.
        return pm.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY)
                || pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }
}
