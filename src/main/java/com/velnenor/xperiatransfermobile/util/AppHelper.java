/*
 * Static helpers for the transfer app. They hide non-system overlay windows on a given window
 * through hidden API, decide whether the onboarding check passes, and load application icons. They
 * also force-stop other apps in two phases: markForRestart or forceStopForItem only set
 * process-wide static flags, and a later restartMarkedApps call reads, clears and acts on them.
 * Nothing is stopped until restartMarkedApps runs, and marking the same type twice still leads to
 * one stop.
 */
package com.velnenor.xperiatransfermobile.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.view.WindowManager;

import com.velnenor.libxtadditionals.reflection.ActivityManagerHelper;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppHelper {

    /**
     * Set by markForRestart and cleared by restartMarkedApps; static, so one value is shared by
     * the whole process until it is consumed.
     */
    private static boolean restartConversations;

    /**
     * Same two-phase flag as restartConversations, but for the email packages stopped by
     * forceStopEmail.
     */
    private static boolean restartEmail;

    /**
     * Sets the hidden private window flag that hides non-system overlay windows, via reflection.
     */
    public static void hideNonSystemOverlays(Window window) {
        // Both the method and the constant are looked up by name at run time; if either is absent
        // on this platform build, the exception is printed and the window keeps its flags.
        try {
            Method addPrivateFlag = Window.class.getDeclaredMethod("addPrivateFlags", int.class);
            addPrivateFlag.setAccessible(true);

            // getField only finds public fields, and for a static field the argument given to get
            // is ignored, so the constant's int value is read directly.
            Field field = WindowManager.LayoutParams.class.getField("PRIVATE_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS");
            field.setAccessible(true);
            addPrivateFlag.invoke(window, (int) field.get(WindowManager.LayoutParams.class));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns <code>true</code> if running on a Sony device as a system app and the application
     * "com.velnenor.gettoknowit" is enabled on the device.
     *
     * @param context
     *            a context to check package existence
     */
    public static boolean isGetToKnowItAvailable(Context context) {
        // The checks short-circuit left to right, so the package lookup runs only when both
        // earlier checks pass.
        return DeviceManager.isSonyDevice() && isSystemApp(context) && isGetToKnowItEnabled(context);
    }

    /**
     * Returns <code>true</code> if the application "com.velnenor.gettoknowit" is enabled or
     * <code>false</code> otherwise
     */
    private static boolean isGetToKnowItEnabled(Context context) {
        try {
            // Flags 0 asks for no extra data; an uninstalled package throws NameNotFoundException,
            // which is logged and turns into false.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.velnenor.gettoknowit", 0);
            return info != null && info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            TransferLogger.error("GetToKnowIt not found", e);
        }
        return false;
    }

    public static boolean shouldShowOnboarding(Context context) {
        // True if the disclaimer was verified or the availability check passes; once the first is
        // true the package lookups are skipped.
        return AppPreferences.isDisclaimerVerified(context.getApplicationContext())
                || AppHelper.isGetToKnowItAvailable(context)
                ;
    }

    /**
     * Returns <code>true</code> if the application is a system app or <code>false</code> otherwise
     */
    private static boolean isSystemApp(Context context) {
        // Either flag counts, so an app whose flags carry only FLAG_UPDATED_SYSTEM_APP still
        // yields true.
        return (context.getApplicationInfo().flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    public static void forceStopForItem(ContentItem item) {
        // Stops nothing itself; it only records the item's content type for a later
        // restartMarkedApps call.
        markForRestart(item.getContentType());
    }

    public static void markForRestart(ContentType2 type) {
        // Only CONVERSATIONS and EMAIL_ACCOUNTS set a flag; other types are ignored, and a null
        // type makes the switch throw NullPointerException.
        switch (type) {
            case CONVERSATIONS:
                restartConversations = true;
                break;
            case EMAIL_ACCOUNTS:
                restartEmail = true;
                break;
        }
    }

    public static void restartMarkedApps(Context context) {
        if (restartConversations) {
            // Each flag is cleared before its stop, so a second call with no new marks does
            // nothing.
            restartConversations = false;
            forceStopConversations(context);
        }
        if (restartEmail) {
            restartEmail = false;
            forceStopEmail(context);
        }
    }

    public static void forceStopApp(Context context, String packageName) {
        TransferLogger.info("Force restart application: " + packageName);
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManagerHelper.forceStopPackage(activityManager, packageName);
    }

    public static void forceStopConversations(Context context) {
        forceStopApp(context, "com.sonyericsson.conversations");
    }

    public static void forceStopEmail(Context context) {
        // Email is two packages, stopped one after the other with a log line for each.
        forceStopApp(context, "com.android.email");
        forceStopApp(context, "com.velnenor.email");
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // An unknown package logs a warning and returns null, so callers must handle a null
            // icon.
            return packageManager.getApplicationIcon(packageManager.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            TransferLogger.warn("Package: " + packageName + " not found");
            return null;
        }
    }

}
