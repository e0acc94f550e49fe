package com.velnenor.libxtadditionals;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * An utility class for useful methods to fetch runtime information.
 */
public class DeviceUtil {
    /**
     * Check if current Android version is of certain version, or later release.
     * Android version codes can be found in android.os.Build.VERSION_CODES
     * 
     * @param version Version to compare the current one with.
     * @return True if current Android version is same or later than the one provided in version.
     */
    public static boolean isAndroidVersionOrLater(int version) {
        return android.os.Build.VERSION.SDK_INT >= version;
    }

    /**
     * Check if the current android version is of certain version, or later release.
     * Android version codes can be found in android.os.Build.VERSION_CODES
     *
     * @param version Version to compare the current one with.
     * @return True if current Android version is later than the one provided in version or if version is equal, a preview is in progress.
     */
    public static boolean isLaterAndroidVersion(int version) {
        return version < Build.VERSION.SDK_INT ||
                version == Build.VERSION.SDK_INT && Build.VERSION.PREVIEW_SDK_INT > 0;
    }

    /**
     * Check if currently running Android version is of a certain version.
     * Android version codes can be found in android.os.Build.VERSION_CODES
     * 
     * @param version Version to compare the current one with.
     * @return True if Android version currently running is same as version.
     */
    public static boolean isAndroidVersion(int version) {
        return android.os.Build.VERSION.SDK_INT == version;
    }

    /**
     * Checks if the device is provisioned.
     * 
     * @param context application context
     * @return false if the device is not provisioned yet, otherwise true
     */
    public static boolean deviceIsProvisioned(Context context) {
        boolean result = false;

        ContentResolver contentResolver = context.getContentResolver();
        if (isAndroidVersionOrLater(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            result = Settings.Global.getInt(contentResolver, Settings.Global.DEVICE_PROVISIONED, 0) != 0;
        } else {
            result = Settings.Secure.getInt(contentResolver, Settings.Secure.DEVICE_PROVISIONED, 0) != 0;
        }

        return result;
    }
}
