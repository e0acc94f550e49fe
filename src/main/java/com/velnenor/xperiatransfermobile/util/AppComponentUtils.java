/*
 * Restricts the app for non-owner users by disabling every declared component and re-enabling one
 * chosen activity, and shows dialogs that end the hosting activity. isOwnerUser decides ownership
 * through the UserManager serial number on API 17 and later, and treats older systems as owner.
 * Three dialogs are provided: an owner-only notice, and a version-incompatibility notice that
 * comes in one of two forms depending on whether a given package is installed. Closing any of
 * these dialogs in any way finishes the activity that showed it.
 */
package com.velnenor.xperiatransfermobile.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.dialog.DialogBase;

/**
 * Utils/helpers for handling app components.
 */
public class AppComponentUtils {

    /**
     * Each entry's ComponentName is built from its package and class name and set to disabled. A
     * null array, which PackageInfo gives for a component kind with no entries, is skipped.
     * DONT_KILL_APP keeps the running process alive while the states change.
     */
    private static void disableComponents(final PackageManager pm, final ComponentInfo[] list) {
        ComponentName name;

        if (list != null) {
            for (ComponentInfo component : list) {
                name = new ComponentName(component.packageName, component.name);
                pm.setComponentEnabledSetting(name,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * The annotation only silences lint for the API 17 calls below, which run only after the SDK
     * check has passed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean isOwnerUser(Context context) {
        // Older OS without multi-user support: the user is always the owner.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return true;
        }
        UserHandle userHandle = android.os.Process.myUserHandle();
        UserManager userManager =
                (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (userManager != null) {
            // The owner has serial number 0.
            return userManager.getSerialNumberForUser(userHandle) == 0;
        } else {
            // Without a UserManager, fall back to the user handle's hash code.
            return android.os.Process.myUserHandle().hashCode() == 0;
        }
    }

    /**
     * Disables all activities, services, receivers and providers in the application
     * and enables the specified class.
     * @param context the application context
     * @param clazz the class to keep enabled
     * @return true if the components were switched,
     *         false if this user is the owner or the package was not found.
     */
    public static boolean disableAllExcept(Context context, Class<? extends Activity> clazz) {
        // Only a non-owner user gets its components switched.
        if (!isOwnerUser(context)) {
            PackageManager pm;
            PackageInfo packageInfo;
            ComponentName name;

            try {
                pm = context.getPackageManager();
                // The four GET_ flags request all component arrays. Without a flag the matching
                // array stays null, and those components would be left enabled.
                packageInfo = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
                        | PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES);

                // Everything is disabled first, including clazz if the package declares it. The
                // re-enable at the end then leaves exactly that activity enabled, so swapping the
                // order would disable it again.
                disableComponents(pm, packageInfo.activities);
                disableComponents(pm, packageInfo.services);
                disableComponents(pm, packageInfo.receivers);
                disableComponents(pm, packageInfo.providers);

                name = new ComponentName(context, clazz);
                pm.setComponentEnabledSetting(name,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            } catch (PackageManager.NameNotFoundException exc) {
                // Only getPackageInfo throws this exception, and it does so before any state
                // changes. A false return from here therefore means nothing was disabled.
                return false;
            }
            return true;
        } else {
            // The owner path leaves every component state untouched.
            return false;
        }
    }

    /**
     * The tag identifies the fragment in the activity's FragmentManager. Closing the dialog
     * finishes the activity through OwnerOnlyDialog.onDismiss.
     */
    public static void showOwnerOnlyDialog(final Activity activity) {
        final OwnerOnlyDialog dialog = new OwnerOnlyDialog();
        dialog.show(activity.getFragmentManager(), "ownerOnly");
    }

    /** A dialog thats shows when the user attempts to start xperia transfer as a non-owner user. */
    public static class OwnerOnlyDialog extends DialogBase {
        /**
         * The OK button has no listener, so pressing it just dismisses the dialog, which then
         * reaches onDismiss below.
         */
        @Override
        public Dialog onCreateDialog(final Bundle savedInstance) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.xt_only_available_owner_dialog_title)
                    .setMessage(R.string.xt_only_available_owner_dialog_msg)
                    .setPositiveButton(android.R.string.ok, null);

            return builder.create();
        }

        /**
         * This runs on every dismissal, whether from OK, back or a touch outside. The null check
         * skips finish when the fragment has no activity.
         */
        @Override
        public void onDismiss(final DialogInterface dialog) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * If the package is installed, this shows the full dialog with app-info and cancel buttons.
     * Otherwise it shows the shorter alternative with a single OK button. Each form uses its own
     * fragment tag.
     */
    public static void showVersionIncompatibleDialog(final Activity activity) {
        if (DeviceManager.isAppInstalled(activity, "com.velnenor.internalmarket")) {
            final VersionIncompatibleDialog dialog = new VersionIncompatibleDialog();
            dialog.show(activity.getFragmentManager(), "versionIncompatible");
        } else {
            final VersionAlternativeDialog dialog = new VersionAlternativeDialog();
            dialog.show(activity.getFragmentManager(), "versionIncompatibleAlternative");
        }
    }

    /** A dialog that shows that the version of Xperia Transfer is incompatible. */
    public static class VersionIncompatibleDialog extends DialogBase {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstance) {
            // The message joins both text resources with a blank line between them. The cancel
            // button finishes the activity through FinishOnCancelListener.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.wrong_version_of_xtm_title)
                    .setMessage(getString(R.string.wrong_version_of_xtm_text1)
                            + "\n\n" + getString(R.string.wrong_version_of_xtm_text2))
                    .setPositiveButton(R.string.app_info_btn, new AppInfoClickListener(this))
                    .setNegativeButton(android.R.string.cancel, new FinishOnCancelListener(this));

            return builder.create();
        }

        /**
         * This runs after either button as well as after back, so the activity ends however the
         * dialog closes.
         */
        @Override
        public void onDismiss(final DialogInterface dialog) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * This is the form shown when the package is absent. It has only the first message text and
     * one OK button, whose FinishOnOkListener finishes the activity.
     */
    public static class VersionAlternativeDialog extends DialogBase {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstance) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.wrong_version_of_xtm_title)
                    .setMessage(getString(R.string.wrong_version_of_xtm_text1))
                    .setPositiveButton(R.string.ok_button, new FinishOnOkListener(this));

            return builder.create();
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

    }
}
