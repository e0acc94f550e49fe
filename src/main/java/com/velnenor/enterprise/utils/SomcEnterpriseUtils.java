/*
 * Wraps calls to the SomcDevicePolicyManager system service so platform code can query or report
 * device policy with one static call. Most methods build a Bundle with prepareDefaultBundle, add a
 * user id and flags, send it under a feature name through sdpmPerform, and read the boolean
 * "result" through perform. Any failure there becomes an empty Bundle, so queries answer false
 * instead of throwing. SD card encryption state lives in two Settings.Secure integers, which the
 * mount check combines with the service's policy. Admin activation reaches the service binder
 * directly, and several calls clear the Binder calling identity around privileged work.
 */
package com.velnenor.enterprise.utils;

import android.app.ActivityManager;
import android.app.admin.PasswordMetrics;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserManager;
import android.os.storage.VolumeInfo;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.util.ArrayUtils;
import com.android.internal.widget.LockPatternUtils;
import com.velnenor.enterprise.admin.ISomcDevicePolicyManager;
import com.velnenor.enterprise.admin.SomcDevicePolicyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class for device custom policy.<br>
 * Handles simple password restriction, SD card encryption,
 * black/white list app installation and recovery password.<br>
 */
public class SomcEnterpriseUtils {

    private static final String TAG = "SomcEnterpriseUtils";

    // Event class names
    public static final String ACTION_RECOVERY_PASSWORD_SUCCEEDED =
            "com.sonyericsson.app.action.ACTION_RECOVERY_PASSWORD_SUCCEEDED";

    /**
     * Some constants
     */
    public static final int ENCRYPTION_RESULT_ERROR = -1;
    public static final int ENCRYPTION_RESULT_OK = 0;
    private static final int EXCLUDE_MULTIMEDIA_ENCRYPTION_OFF = 0;
    private static final int EXCLUDE_MULTIMEDIA_ENCRYPTION_ON = 1;
    /**
     * Settings.Secure keys holding 1 for on and 0 for off; the readers below treat a missing key
     * as off, and only the setters below write them.
     */
    public static final String SDENCRYPT_EXCLUDE_MULTIMEDIA_ON = "sdencrypt_exclude_multimedia_on";
    public static final String SDENCRYPT_ON = "sdencrypt_on";
    private static final int SD_CARD_ENCRYPTION_OFF = 0;
    private static final int SD_CARD_ENCRYPTION_ON = 1;

    /**
     * Every request Bundle starts here; a null or empty subaction leaves the "subaction" key out
     * entirely, as the storage notification and SD encryption queries rely on.
     */
    private static Bundle prepareDefaultBundle(String subaction) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(subaction)) {
            bundle.putString("subaction", subaction);
        }
        return bundle;
    }

    /**
     * Reads the boolean "result" entry of the service reply; because sdpmPerform never returns
     * null, a failed or empty reply yields false through Bundle.getBoolean's default.
     */
    private static boolean perform(Context context, String feature, Bundle params) {
        Bundle result = sdpmPerform(context, feature, params);
        return result.getBoolean("result");
    }

    /**
     * Single gateway to the policy service: any exception, including a NullPointerException when
     * getSystemService returns null, is logged and swallowed, and a null reply is replaced with an
     * empty Bundle so callers can read keys without null checks.
     */
    private static Bundle sdpmPerform(
            Context context, String subscription, Bundle bundle) {
        Bundle result = null;
        try {
            result = context.getSystemService(SomcDevicePolicyManager.class)
                    .perform(subscription, bundle);
        } catch (Exception e) {
            Log.e(TAG, "Error calling perform from SDPM", e);
        }
        if (result == null) {
            result = new Bundle();
        }
        return result;
    }

    /**
     * Reports to SDPM whether the active password of the user is simple.
     *
     * @param context The application context.
     * @param simplePassword {@code true} if simple password, {@code false} otherwise.
     * @param userId Identifier of the user.
     */
    private static void setActivePasswordStateSimple(
            Context context, boolean simplePassword, int userId) {
        // Reports, rather than queries, the user's password state; the reply is ignored.
        Bundle params = prepareDefaultBundle("set-active-password");
        params.putInt("user_id", userId);
        params.putBoolean("value", simplePassword);
        perform(context, "restrict-simple-passsword", params);
    }

    /**
     * Only when quality equals 2 and the computed metrics quality of the password is nonzero does
     * isPasswordSimple decide the reported value; every other combination reports the password as
     * simple.
     */
    public static void notifySimplePasswordState(
            Context context, int quality, String password, int userId) {
        if (quality == 2) {
            if (PasswordMetrics.computeForPassword(password).quality != 0) {
                setActivePasswordStateSimple(context, isPasswordSimple(password), userId);
            } else {
                setActivePasswordStateSimple(context, true, userId);
            }
        } else {
            setActivePasswordStateSimple(context, true, userId);
        }
    }

    public static boolean isSimplePasswordRestricted(Context context, int userId) {
        Bundle params = prepareDefaultBundle("get");
        params.putInt("user_id", userId);
        // Keeps the last managed profile found; -1 means none, and then the request keeps the
        // caller's userId.
        int profileUserId = -1;
        for (UserInfo ui : context.getSystemService(UserManager.class).getUsers()) {
            if (ui.isManagedProfile()) {
                profileUserId = ui.getUserHandle().getIdentifier();
            }
        }
        // If a managed profile exists without its own separate challenge, the request is
        // redirected to the profile's user id; otherwise the original userId set above is sent.
        if (profileUserId > -1
                && !new LockPatternUtils(context)
                        .isSeparateProfileChallengeEnabled(profileUserId)) {
            // The managed profile shares the parent's lock, so ask for the profile user
            params.putInt("user_id", profileUserId);
            return perform(context, "restrict-simple-passsword", params);
        }
        return perform(context, "restrict-simple-passsword", params);
    }

    public static boolean isActivePasswordSufficient(Context context, int userId) {
        Bundle params = prepareDefaultBundle("active-password-sufficient");
        params.putInt("user_id", userId);
        // Cleared so the service sees this process's identity rather than the binder caller's; the
        // finally block restores it even if perform throws.
        final long ident = Binder.clearCallingIdentity();
        try {
            return perform(context, "restrict-simple-passsword", params);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    /**
     * Detects simple passwords: passwords made of one repeated character
     * (e.g "11111", "aaaa") and passwords that are part of a numerical,
     * alphabetical or keyboard row sequence, forwards or, for digits and
     * letters, backwards (e.g "12345", "890", "cba", "qwer", "ZXCV").
     *
     * @param candidate The password that user enters.
     * @return {@code true} if it is simple, {@code false} otherwise.
     */
    public static boolean isPasswordSimple(String candidate) {
        final String lowerAlphabet = "abcdefghijklmnopqrstuvwxyz";
        final String upperAlphabet = lowerAlphabet.toUpperCase(Locale.ENGLISH);

        final String[] patternsToCheck = new String[] {
                "01234567890",
                new StringBuffer("01234567890").reverse().toString(),
                lowerAlphabet,
                new StringBuffer(lowerAlphabet).reverse().toString(),
                upperAlphabet,
                new StringBuffer(upperAlphabet).reverse().toString(),
                "qwertyuiop",
                "qwertyuiop".toUpperCase(Locale.ENGLISH),
                "asdfghjkl",
                "asdfghjkl".toUpperCase(Locale.ENGLISH),
                "zxcvbnm",
                "zxcvbnm".toUpperCase(Locale.ENGLISH)
                };

        // A null candidate throws NullPointerException here.
        char[] characters = candidate.toCharArray();

        // Starts true so that an empty or one-character candidate, where the loop never runs,
        // counts as a repeated character and returns true.
        boolean isSamePattern = true;
        for (int i = 0; i < characters.length - 1; i++) {
            if (characters[i] != characters[i + 1]) {
                isSamePattern = false;
                break;
            }
        }
        // Sequence check runs only for non-repeated candidates, and matching is case sensitive:
        // "cba" is found in the reversed lowercase alphabet and "890" in the digit row, so both
        // return true, while "aBc" and "1357" match no pattern and return false.
        if (!isSamePattern) {
            for (String pattern : patternsToCheck) {
                if (pattern.contains(candidate)) {
                    return true;
                }
            }
        }
        return isSamePattern;
    }

    public static boolean isSystemUiStatusBarDisabled(Context context) {
        Bundle params = prepareDefaultBundle("get");
        // Reads the specific "disable-system-ui-statusbar" key instead of "result"; an empty reply
        // after a failure gives false.
        Bundle bundle = sdpmPerform(context, "disable-system-ui", params);

        return bundle.getBoolean("disable-system-ui-statusbar");
    }

    public static boolean isVolumeKeyDisabled(Context context) {
        Bundle params = prepareDefaultBundle("get");
        // Asks the service to show a notification along with answering; the active foreground user
        // is queried, not the caller's user.
        params.putBoolean("show-notification", true);
        params.putInt("user_id", getCurrentUserId());
        return perform(context, "disable-volume-buttons", params);
    }

    public static boolean isScreenSleepDisabled(Context context) {
        Bundle params = prepareDefaultBundle("get");
        params.putBoolean("show-notification", true);

        // No user id is sent, so the service decides which user the answer applies to.
        return perform(context, "disable-screen-sleep", params);
    }

    public static boolean isLockTopActivityActive(Context context, String packageName, int userId) {
        Bundle params = prepareDefaultBundle("get");
        params.putInt("user_id", userId);

        Bundle bundle = sdpmPerform(context, "lock-top-activity", params);
        // The reply's "result" is a serialized HashMap keyed by package name; a missing map, a
        // missing key or a key mapped to null all mean the package is not locked.
        @SuppressWarnings("unchecked")
        Map<String, String> lockedPackages =
                (HashMap<String, String>) bundle.getSerializable("result");
        return lockedPackages != null && lockedPackages.get(packageName) != null;
    }

    /**
     * Checks if installation of a package is allowed and isAllUsers is true, checks against all of
     * the users
     *
     * @param context The application context.
     * @param packageName The package to be checked.
     * @param isAllUsers {@code true} if installation has been called to allow installation for
     *            every user
     * @return {@code true} if disallowed, {@code false} otherwise.
     */
    public static boolean isInstallationBlocked(
            Context context, String packageName, boolean isAllUsers, int userId) {
        // With isAllUsers the userId argument is ignored; users are checked in getUsers order and
        // the loop stops at the first blocking user, and an empty user list yields false.
        boolean ret = false;
        if (isAllUsers) {
            for (UserInfo user : context.getSystemService(UserManager.class).getUsers()) {
                ret = isInstallationBlocked(context, packageName, user.id);
                if (ret) {
                    break;
                }
            }
        } else {
            ret = isInstallationBlocked(context, packageName, userId);
        }
        return ret;
    }

    private static boolean isInstallationBlocked(Context context, String packageName, int userId) {
        // Sends a one-element "package-names" list under the "bw-lists" feature, so the answer
        // concerns only this package for this user.
        Bundle params = prepareDefaultBundle("is-installation-blocked");
        params.putInt("user_id", userId);
        ArrayList<String> pkgNames = new ArrayList<String>();
        pkgNames.add(packageName);
        params.putStringArrayList("package-names", pkgNames);
        return perform(context, "bw-lists", params);
    }

    /**
     * Checks if un-installation of a package is allowed and if isAllUsers is true, checks against
     * all of the users
     *
     * @param context The application context.
     * @param packageName The package to be checked.
     * @param isAllUsers {@code true} if installation has been called to allow installation for
     *            every user
     * @return {@code true} if disallowed, {@code false} otherwise.
     */
    public static boolean isUnInstallationBlocked(
            Context context, String packageName, boolean isAllUsers, int userId) {
        // Same first-blocking-user rule as the install check: userId is used only when isAllUsers
        // is false.
        boolean ret = false;
        if (isAllUsers) {
            for (UserInfo user : context.getSystemService(UserManager.class).getUsers()) {
                ret = isUnInstallationBlocked(context, packageName, user.id);
                if (ret) {
                    break;
                }
            }
        } else {
            ret = isUnInstallationBlocked(context, packageName, userId);
        }
        return ret;
    }

    private static boolean isUnInstallationBlocked(
            Context context, String packageName, int userId) {
        // Differs from the install check only in the subaction sent to "bw-lists".
        Bundle params = prepareDefaultBundle("is-uninstallation-blocked");
        params.putInt("user_id", userId);
        ArrayList<String> pkgNames = new ArrayList<String>();
        pkgNames.add(packageName);
        params.putStringArrayList("package-names", pkgNames);
        return perform(context, "bw-lists", params);
    }

    public static boolean checkRecoveryPassword(Context context, String password, int userId) {
        Bundle params = prepareDefaultBundle("check-recovery-password");
        params.putInt("user_id", userId);
        // The password is sent in the request Bundle for the service to compare; a failed call
        // counts as a mismatch, since perform returns false.
        params.putString("password", password);

        return perform(context, "recovery-password", params);
    }

    public static void reportSuccessfulPasswordRecovery(
            Context context, String packageName, String className, int userId) {
        // The admin is identified by a ComponentName built from the two strings; the reply is
        // ignored.
        Bundle params = prepareDefaultBundle("report-successful-recovery");
        params.putParcelable("admin", new ComponentName(packageName, className));
        params.putInt("user_id", userId);
        sdpmPerform(context, "recovery-password", params);
    }

    public static boolean isRecoveryPasswordSaved(Context context) {
        // No user id is sent with this query.
        final Bundle params = prepareDefaultBundle("is-recovery-password-saved");
        return perform(context, "recovery-password", params);
    }

    public static boolean isSettingsDisabled(Context context) {
        Bundle params = prepareDefaultBundle("get");
        // Queried for the active foreground user, looked up under a cleared calling identity.
        params.putInt("user_id", getCurrentUserId());
        return perform(context, "disable-settings", params);
    }

    public static boolean isScreenshotDisabled(
            Context context, boolean shouldShowNotification, boolean checkCurrentUser) {
        Bundle params = prepareDefaultBundle("get");
        params.putBoolean("show-notification", shouldShowNotification);
        // Without checkCurrentUser no user id is sent at all, leaving the choice of user to the
        // service.
        if (checkCurrentUser) {
            params.putInt("user_id", getCurrentUserId());
        }
        return perform(context, "disable-screenshot", params);
    }

    public static boolean isRebootAndShutdownDisabled(Context context) {
        Bundle params = prepareDefaultBundle("get");
        params.putBoolean("show-notification", true);
        return perform(context, "disable-reboot-and-shutdown", params);
    }

    public static boolean getSdCardEncryption(Context context) {
        // Null subaction: the Bundle is sent empty and the feature name alone selects the query;
        // true means policy requires SD card encryption.
        Bundle params = prepareDefaultBundle(null);
        return perform(context, "get-sdcard-encryption", params);
    }

    public static boolean isExternalSdCardEncrypted(Context context) {
        // Any stored value other than 1, including the default 0 for a missing key, reads as not
        // encrypted.
        return (SD_CARD_ENCRYPTION_ON == Settings.Secure.getInt(context.getContentResolver(),
                SDENCRYPT_ON, SD_CARD_ENCRYPTION_OFF)) ? true : false;
    }

    public static boolean isExternalSdCardMultimediaEncryptionExcluded(Context context) {
        return (EXCLUDE_MULTIMEDIA_ENCRYPTION_ON == Settings.Secure.getInt(
                context.getContentResolver(), SDENCRYPT_EXCLUDE_MULTIMEDIA_ON,
                EXCLUDE_MULTIMEDIA_ENCRYPTION_OFF)) ? true : false;
    }

    public static boolean isEncryptedAccordingToPolicy(
            Context context, boolean externalSdCardEncrypted,
            boolean externalSdCardMultimediaEncryptionExcluded) {
        // Satisfied when policy does not require encryption, or when the card is encrypted with
        // multimedia not excluded; with encryption required, encrypted true and excluded true
        // gives false.
        return !getSdCardEncryption(context) || (externalSdCardEncrypted &&
                !externalSdCardMultimediaEncryptionExcluded);
    }

    /**
     * Reads both Settings.Secure flags fresh, so the result follows the latest setter calls.
     */
    private static boolean isEncryptedAccordingToPolicy(Context context) {
        return isEncryptedAccordingToPolicy(context, isExternalSdCardEncrypted(context),
                isExternalSdCardMultimediaEncryptionExcluded(context));
    }

    public static boolean isMountDisabledDueToEncryptionPolicy(Context context, VolumeInfo vol) {
        boolean isSDCard = false, isUSB = false;
        // A null volume or one with no disk is neither SD nor USB and falls through to return
        // false.
        if (vol != null && vol.getDisk() != null) {
            isSDCard = vol.getDisk().isSd();
            // SD is tested first, so a disk reporting SD is never treated as USB.
            if (!isSDCard) {
                isUSB = vol.getDisk().isUsb();
            }
        }
        if (isSDCard || isUSB) {
            boolean disableMount = false;
            // While the vold.decrypt property equals trigger_restart_min_framework, removable
            // storage is refused without asking the policy service or posting a notification.
            if ("trigger_restart_min_framework".equals(SystemProperties.get("vold.decrypt"))) {
                disableMount = true;
            } else {
                // Only the USB branch uses this value; the SD branch asks the service again
                // through isEncryptedAccordingToPolicy.
                boolean sdCardEncryption = getSdCardEncryption(context);
                if (isSDCard && !isEncryptedAccordingToPolicy(context)) {
                    Log.d(TAG, "Can not mount sd card due to SDPM policy");
                    // Posts the unmount notification with isSdCard true; the USB branch below
                    // passes false so the service can tell them apart.
                    syncStorageNotification(context, false, true, true);
                    disableMount = true;
                } else if (isUSB && (sdCardEncryption || isExternalSdCardEncrypted(context))) {
                    Log.d(TAG, "Can not mount Usb Storage due to SDPM policy");
                    syncStorageNotification(context, false, true, false);
                    disableMount = true;
                }
            }
            return disableMount;
        }
        return false;
    }

    public static void setExternalSdCardEncryptState(Context context, boolean encryption) {
        // Identity is cleared so the secure setting is written with this process's permissions;
        // restoring in finally keeps the caller's identity intact if the write throws.
        final long ident = Binder.clearCallingIdentity();
        try {
            Settings.Secure.putInt(context.getContentResolver(),
                    SDENCRYPT_ON, encryption ? SD_CARD_ENCRYPTION_ON
                            : SD_CARD_ENCRYPTION_OFF);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    public static void setExternalSdCardExcludeMultimediaEncryptionState(Context context,
                                                                         boolean encryption) {
        final long ident = Binder.clearCallingIdentity();
        try {
            Settings.Secure.putInt(context.getContentResolver(),
                    SDENCRYPT_EXCLUDE_MULTIMEDIA_ON,
                    encryption ? EXCLUDE_MULTIMEDIA_ENCRYPTION_ON :
                            EXCLUDE_MULTIMEDIA_ENCRYPTION_OFF);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    /**
     * Flags only add keys when true: with both flags false the service receives an empty Bundle,
     * and isSdCard is sent only together with show-unmount.
     */
    public static void syncStorageNotification(
            Context ctx, boolean showEncryptionRequired, boolean showUnmount, boolean isSdCard) {
        Bundle params = prepareDefaultBundle(null);
        if (showEncryptionRequired) {
            params.putBoolean("show-sdcard-encryption-notification", true);
        }
        if (showUnmount) {
            params.putBoolean("show-unmount", true);
            params.putBoolean("is-sd-card", isSdCard);
        }
        sdpmPerform(ctx, "sync-sdcard-encryption-notification", params);
    }

    /**
     * Gets the SIM, for which roaming is allowed.
     *
     * @param context The application context.
     * @param subId The ID of the subscription.
     * @return The String ICC ID of SIM, for which roaming is allowed.
     */
    private static String getRoamingLimitSimIccId(Context context, int subId) {
        // The subId argument is not sent; the service returns one ICC ID, or null under "result"
        // when none is set or the call failed.
        final Bundle bundle = sdpmPerform(
                context, "limit-roaming-sim", prepareDefaultBundle("get"));
        return bundle.getString("result");
    }

    /**
     * Checks if data roaming is disabled.
     *
     * @param context The application context.
     * @return {@code true} if disabled, {@code false} otherwise.
     */
    private static boolean isDataRoamingDisabled(Context context) {
        final Bundle params = prepareDefaultBundle("get");
        return perform(context, "disable-data-roaming", params);
    }

    /**
     * Checks if roaming data is disabled. Returns {@code false} if roaming is limited to
     * another SIM than the one of this subscription.
     *
     * @param context The application context.
     * @param subId The ID of the subscription.
     * @return {@code true} if data roaming is disabled for this subscription, {@code false}
     *         otherwise.
     */
    public static boolean isRoamingDataDisabledForSubscription(Context context, int subId) {
        // Both service queries run up front, before the subscription is looked up.
        boolean disabled = true;
        String allowedIccId = getRoamingLimitSimIccId(context, subId);
        boolean disabledRoaming = isDataRoamingDisabled(context);
        // Example: allowed ICC ID "A" and this subscription's ICC ID "B" gives false regardless of
        // the roaming flag; a matching ICC ID, no active subscription or no allowed ICC ID falls
        // back to the disable-data-roaming answer.
        if (allowedIccId != null) {
            SubscriptionInfo subscription =
                    SubscriptionManager.from(context).getActiveSubscriptionInfo(subId);
            if (subscription != null && !subscription.getIccId().equals(allowedIccId)) {
                // Another SIM is for roaming
                disabled = false;
            }
        }
        if (disabled) {
            disabled = disabledRoaming;
        }
        return disabled;
    }

    /**
     * Gets the list of account types to be made invisible.
     *
     * @param context The application context.
     * @return list of account, that needs to be invisible.
     */
    public static List<String> getInvisibleAccounts(Context context) {
        List<String> accountsTypes = new ArrayList<String>();
        PackageManager pm = context.getPackageManager();
        Resources resources;
        try {
            // The account list comes from a string-array resource looked up by name in the
            // Settings app; a zero id means the resource does not exist and nothing is added.
            resources = pm.getResourcesForApplication("com.android.settings");
            int resId = resources.getIdentifier("invisible_account_list",
                    "array", "com.android.settings");
            if (resId != 0) {
                accountsTypes.addAll(Arrays.asList(resources.getStringArray(resId)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get Settings app resources", e);
        }

        // the docomo account type is always invisible
        accountsTypes.add("com.android.nttdocomo");
        return accountsTypes;
    }

    public static void activateAdmin(ComponentName adminComponent, int userId) {
        try {
            // Bypasses the SomcDevicePolicyManager wrapper and binds to the service binder
            // registered as "somc_device_policy"; only RemoteException is caught here, so other
            // exceptions reach the caller.
            ISomcDevicePolicyManager.Stub.asInterface(
                    ServiceManager.getService("somc_device_policy"))
                    .activateAdmin(adminComponent, userId);
        } catch (RemoteException e) {
            Log.e(TAG, "Error calling activateAdmin from SDPM", e);
        }
    }

    public static void deactivateAdmin(ComponentName adminComponent, int userId) {
        try {
            // Mirrors activateAdmin with the same binder lookup and the same error handling.
            ISomcDevicePolicyManager.Stub.asInterface(
                    ServiceManager.getService("somc_device_policy"))
                    .deactivateAdmin(adminComponent, userId);
        } catch (RemoteException e) {
            Log.e(TAG, "Error calling deactivateAdmin from SDPM", e);
        }
    }

    private static int getCurrentUserId() {
        // Cleared around the query so the lookup runs with this process's identity; the finally
        // restores it before returning.
        final long ident = Binder.clearCallingIdentity();
        try {
            return ActivityManager.getCurrentUser();
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    /**
     * Filters removable storage out of File[] for untrusted applications
     * once removable storage file-encryption has been executed.
     */
    public static File[] filterRemovableExternalDirs(Context context, File[] files) {
        // A null or empty array is returned unchanged without reading settings.
        if (!ArrayUtils.isEmpty(files)) {
            String key = Settings.Secure.getString(context.getContentResolver(),
                    "sdencrypt_mountkey");
            // A non-null "sdencrypt_mountkey" setting is what marks removable file-encryption as
            // having run; without it, or for a trusted caller, the array passes through untouched.
            if (key != null && !isTrustedApplication(context)) {
                List<File> trustedFiles = new ArrayList<File>();
                for (File file : files) {
                    if (Environment.isExternalStorageRemovable(file)) {
                        Log.w(TAG, "Failed to ensure " + file
                                + ": due to removable external storage file-encryption has been executed");
                    } else {
                        trustedFiles.add(file);
                    }
                }
                // Example: input of one internal and one removable directory returns a one-element
                // array with only the internal directory, and a warning is logged for the
                // removable one.
                files = trustedFiles.toArray(new File[trustedFiles.size()]);
            }
        }
        return files;
    }

    private static boolean isTrustedApplication(Context context) {

        // Any process whose uid is not an application uid, such as a system service, counts as
        // trusted.
        if (!android.os.Process.isApplicationUid(android.os.Process.myUid())) {
            return true;
        }

        String seInfo = context.getApplicationInfo().seInfo;
        // Application uids are trusted only when their seInfo label contains "platform" or
        // "privapp"; a null or empty label means untrusted.
        return !TextUtils.isEmpty(seInfo) && ((seInfo.contains("platform")) || seInfo
                .contains("privapp"));
    }

}
