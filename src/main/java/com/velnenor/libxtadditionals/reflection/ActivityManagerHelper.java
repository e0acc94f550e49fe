package com.velnenor.libxtadditionals.reflection;

import android.app.ActivityManager;

import com.velnenor.libxtadditionals.LibLog;

import java.lang.reflect.Method;

/**
 * Helper class to access ActivityManager stuff.
 */
public class ActivityManagerHelper extends ReflectionHelper {

    private static final String FORCE_STOP_PACKAGE = "forceStopPackage";

    /**
     * Prevent instantiation
     */
    private ActivityManagerHelper() {
        // nothing to do
    }

    /**
     * See {@link android.app.ActivityManager#forceStopPackage(String)}
     * @param activityManager ActivityManager
     * @param packageName Package name.
     */
    public static void forceStopPackage(ActivityManager activityManager, String packageName) {
        // Only IllegalArgumentException is logged here. It is then rethrown unchanged, so callers
        // still see the failure.
        try {
            Method m =  getMethod(ActivityManager.class, FORCE_STOP_PACKAGE,
                    new Class[]{String.class});
            invokeMethod(m, activityManager, packageName);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing method: " + FORCE_STOP_PACKAGE, e);
            throw e;
        }
    }

}
