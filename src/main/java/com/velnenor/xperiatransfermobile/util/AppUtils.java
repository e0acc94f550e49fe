package com.velnenor.xperiatransfermobile.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;

import com.velnenor.libxtadditionals.reflection.ActivityManagerHelper;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentInformation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utilities for applications
 */

public class AppUtils {

    private static final String COM_SONYMOBILE_GETTOKNOWIT = "com.velnenor.gettoknowit";

    /**
     * Set by setContentTransferDone and cleared by restartProperApplications. These are static, so
     * they last for the process, not for one transfer screen.
     */
    private static boolean sIsConversationsTransferred;

    private static boolean sIsEmailTransferred;

    private static final String METHOD_ADD_PRIVATE_FLAGS = "addPrivateFlags";

    private static final String PRIVATE_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS = "PRIVATE_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS";

    /**
     * Adds the hidden private flag that hides non-system overlay windows, using reflection.
     *
     * @param window, activity window
     */
    public static void hideNonSystemOverlayWindows(Window window) {
        // Both the method and the flag are looked up by name through reflection. On any of the
        // caught failures the stack trace is printed and the window is left as it was.
        try {
            Method method = Window.class.getDeclaredMethod(METHOD_ADD_PRIVATE_FLAGS, int.class);
            method.setAccessible(true);

            // getField only finds public fields; getDeclaredMethod above also finds non-public
            // methods, hence setAccessible there.
            Field field = WindowManager.LayoutParams.class
                    .getField(PRIVATE_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS);
            field.setAccessible(true);

            // The flag is a static int, so the object passed to get is not read. The value is
            // passed straight to addPrivateFlags.
            method.invoke(window, field.get(WindowManager.LayoutParams.class));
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

    public static boolean isApplicationPreloaded(Context context) {
        // All three must hold. The checks short-circuit in this order, so the package manager is
        // only queried on a Sony device where this is a system app.
        return DeviceManager.isSonyDevice() && isSystemApp(context) && isGetToKnowItInstalled(context);
    }

    private static boolean isGetToKnowItInstalled(Context context) {
        // A missing package and an installed but disabled package both count as not installed.
        boolean isEnabled = false;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(COM_SONYMOBILE_GETTOKNOWIT, 0);
            if (applicationInfo != null) {
                isEnabled = applicationInfo.enabled;
            }
        } catch (PackageManager.NameNotFoundException e) {
            TransferLog.e("GetToKnowIt not found", e);
        }
        return isEnabled;
    }

    /**
     * Check if the disclaimer screen has been verified or not.
     * @param context Application context
     * @return true if the disclaimer was verified or the application is preloaded, otherwise false.
     */
    public static boolean isDisclaimerVerified(Context context) {
        // A preloaded build counts as verified even if the user never accepted the disclaimer.
        return XTPreferences.isDisclaimerVerified(context.getApplicationContext()) || isApplicationPreloaded(context);
    }

    private static boolean isSystemApp(Context context) {
        ApplicationInfo ai = context.getApplicationInfo();
        // An update installed over a system app keeps counting as a system app.
        return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    /**
     * Sets content transfer done.
     * @param information The content information.
     */
    public static void setContentTransferDone(@NonNull ContentInformation information) {
        setContentTransferDone(information.getContentType());
    }

    /**
     * Sets content transfer done.
     * @param content The content.
     */
    public static void setContentTransferDone(@NonNull Content content) {
        // Only these two content types schedule a restart; any other type is ignored.
        switch (content) {
            case CONVERSATIONS:
                sIsConversationsTransferred = true;
                break;
            case EMAIL_ACCOUNTS:
                sIsEmailTransferred = true;
                break;
            default:
                break;
        }
    }

    /**
     * Restart application according to what content has been transferred successfully.
     * @param context The application context.
     */
    public static void restartProperApplications(Context context) {
        // Each flag is cleared before the kill, so a second call restarts nothing until another
        // transfer completes.
        if (sIsConversationsTransferred) {
            sIsConversationsTransferred = false;
            forceRestartConversations(context);
        }
        if (sIsEmailTransferred) {
            sIsEmailTransferred = false;
            forceRestartEmail(context);
        }
    }

    /**
     * Force kill an application by package name.
     * @param context The application context.
     * @param packageName The package name for the application to kill.
     */
    public static void forceKillApp(Context context, String packageName) {
        TransferLog.i("Force restart application: " + packageName);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManagerHelper.forceStopPackage(am, packageName);
    }

    /**
     * Force restart conversations.
     * @param context The application context.
     */
    public static void forceRestartConversations(Context context) {
        String packageName = "com.sonyericsson.conversations";
        forceKillApp(context, packageName);
    }

    /**
     * Force restart email
     * @param context The application context.
     */
    public static void forceRestartEmail(Context context) {
        // Both email package names are stopped on every call.
        forceKillApp(context, "com.android.email");
        forceKillApp(context, "com.velnenor.email");
    }

    /**
     * Get the application icon.
     * @param context Application context.
     * @param packageName Package name.
     * @return the application icon Drawable or null if package name could not be found.
     */
    @Nullable
    public static Drawable getApplicationIcon(Context context, String packageName) {
        try {
            PackageManager manager = context.getPackageManager();
            // Null is returned only when the package name is not found.
            return manager.getApplicationIcon(manager.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            TransferLog.w("Package: " + packageName + " not found");
            return null;
        }
    }
}
