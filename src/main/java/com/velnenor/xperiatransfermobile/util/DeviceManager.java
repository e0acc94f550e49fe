/*
 * Static device and build checks that the transfer flow consults: manufacturer and model matching,
 * API level comparisons, battery, USB and network state, installed packages, and which content
 * categories this device can offer. Most methods are stateless reads of Build fields, system
 * properties, sticky broadcasts or PackageManager. getHwConfig caches its answer in XTPreferences,
 * and the static sOtherDeviceApkVersion is written by versionsOkForTransfer from the peer's
 * version string and read later by updateOnThisDevice. getSupportedContent builds an ordered
 * Content list from transfer preferences, the bit mask from getAvailableApps and the manufacturer,
 * and the ContentType2 variants convert that list by constant name.
 */
package com.velnenor.xperiatransfermobile.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velnenor.libxtadditionals.alarms.AlarmsUtil;
import com.velnenor.libxtadditionals.email.EmailUtil;
import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.libxtadditionals.reflection.BackupManagerHelper;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ios.util.XMLParserUtil;
import com.velnenor.xperiatransfermobile.receivers.BatteryLevelMonitor;
import com.velnenor.xperiatransfermobile.ui.LaunchActivity;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Application-specific device information
 */
public class DeviceManager {

    /**
     * Shared fallback value: getHwConfig stores and returns it when no revision can be read, and
     * isDeviceWithoutXTMSupport uses it as the default when the build flavor property is absent.
     */
    public static final String UNKNOWN = "unknown";
    /**
     * Class and method looked up by reflection in getHwConfig, only after the XML route has
     * yielded nothing; a lookup failure is swallowed there.
     */
    private static final String HWCONFREVISION_CLASS_NAME = "com.velnenor.devicesecurity.HWConfRevision";
    private static final String HWCONFREVISION_METHOD_NAME = "getHWConfigRevision";

    /**
     * Model prefixes matched with Build.MODEL.startsWith, which is case-sensitive; a model such as
     * "F3111" matches "F31".
     */
    private static final String[] USB_RECEIVING_DISABLED_DEVICES = {"F31", "F32"};
    private static final String[] DEVICES_WITHOUT_SD_CARD_SUPPORT = {"G11", "G12"};
    /**
     * Matched as substrings of ro.build.flavor, so any flavor containing one of these words
     * counts, not just an exact name.
     */
    private static final String[] DEVICES_WITHOUT_XTM_SUPPORT = {"houou", "griffin", "kirin", "mermaid", "dragon"};
    /**
     * Peer APK version code, shared across all callers; it stays 0 until versionsOkForTransfer or
     * setOtherDeviceApkVersion runs, and updateOnThisDevice reads it.
     */
    private static int sOtherDeviceApkVersion = 0;
    private static final String BLANC_MODEL_NAME = "G11";

    public static boolean isAllowedToExecute(Context context) {
        // The second check is consulted only when the full platform check fails, so a device that
        // qualifies as the platform skips the signature check.
        return isSonyXperiaPlatform(context) || ApkSignatureUtil.isUnModified(context);
    }

    public static boolean isSonyXperiaPlatform(Context context) {
        // Every condition must hold; the && chain stops at the first false, so later checks such
        // as the permission lookup are skipped on devices not matched as Manufacturer.SONY.
        return isSonyDevice() &&
               ApkSignatureUtil.isSonyXperiaSigned(context) &&
               isFullBackupWithoutConfirmAvailable() &&
               isBackupPermissionAvailable(context) &&
               isTargetSdkOrHigher(Build.VERSION_CODES.KITKAT);
    }

    public static boolean shouldUseContentProvidersForRestore(Context context) {
        // True from API 24 upward on any device, or on older devices when the Windows Phone
        // transfer preference is set.
        return isTargetSdkOrHigher(Build.VERSION_CODES.N) || XTPreferences.isWindowsPhoneTransfer(context);
    }

    /**
     * Checks if USB charging is being performed
     *
     * @param context Application context
     * @return boolean
     */
    public static boolean isUSBConnected(Context context) {
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Also reports true when external storage is in the shared state, even if the plug extra
        // is not USB.
        return plugged == BatteryManager.BATTERY_PLUGGED_USB ||
               Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState());
    }

    public static boolean isUSBHostSupported(Context context) {
        // The feature flag alone is not enough: models whose prefix is in
        // USB_RECEIVING_DISABLED_DEVICES report false.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST) &&
               !shouldDisableUsbOtg();
    }

    /**
     * Checks if device supports Wifi Direct
     *
     * @param context Application context
     * @return boolean
     */
    public static boolean isWifiDirectSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
    }

    /**
     * Convenience method for checking if battery is being charged
     *
     * @param context Application context
     * @return boolean
     */
    public static boolean isBatteryCharging(Context context) {
        // Fetches the sticky battery intent and delegates to the Intent overload.
        return DeviceManager.isBatteryCharging(context.registerReceiver(null,
             new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
    }

    /**
     * Checks if battery is being charged. NOTE: This method should be used only with
     * a battery broadcast intent, otherwise the returned value is not correct.
     * If you already have the battery broadcast parsed, this method is faster than
     * isBatteryCharging(Context)
     *
     * @param intent Intent of ACTION_BATTERY_CHANGED
     * @return boolean
     */
    public static boolean isBatteryCharging(Intent intent) {
        // A missing extra yields -1, which matches neither constant, so the result is false;
        // wireless charging is also reported as false.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged == BatteryManager.BATTERY_PLUGGED_AC ||
               plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /**
     * Returns the sdk version of the phone
     *
     * @return The SDK version as integer
     */
    public static int getSDKVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Returns the version of the Xperia Transfer Mobile APK installed
     *
     * @param context The application context
     * @return The Xperia Transfer APK version as string
     */
    public static String getAPKVersion(Context context) {
        // Stays null if the lookup throws, which makes the method return an empty string.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return "";
    }

    /**
     * Return the apk version code of this application
     * @param context The application context
     * @return Return apk version
     */
    public static int getAPKVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        // Returned as 0 when the package lookup fails.
        int versionCode = 0;
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException ignore) {
            // No need to handle this.
        }

        return versionCode;
    }

    /**
     * Calculates the code for XT version
     *
     * @param context The application context
     * @return The XT version string
     */
    public static String getTransferVersion(Context context) {
        // Fields are joined with colons: platform id, protocol version, APK version code, and a
        // fixed trailing field. For example Manufacturer.SONY with version code 10 gives
        // "1:V6:10:4587525". versionsOkForTransfer reads a split array of such fields by position,
        // so their order matters.
        String transferVersion = getPlatformId() + ":" +
                                 getXtmProtocolVersion() + ":" +
                                 DeviceManager.getAPKVersionCode(context) + ":4587525";
        return transferVersion;
    }

    public static boolean updateOnThisDevice(Context context) {
        // While sOtherDeviceApkVersion is still 0 this is false for any non-negative version code,
        // so it means nothing before the peer version has been recorded.
        return getAPKVersionCode(context) < sOtherDeviceApkVersion;
    }

    /**
     * Each constant holds a lowercase substring that getManufacturer looks for in
     * Build.MANUFACTURER; declaration order decides which constant wins when several match.
     */
    public enum Manufacturer {
        SONY("sony"),
        MOTOROLA("motorola"),
        HTC("htc"),
        LG("lge"),
        HUAWEI("huawei"),
        SAMSUNG("samsung"),
        UNKNOWN("unknown");

        protected String manufacturer;

        Manufacturer(final String man) {
            manufacturer = man;
        }
    }

    /**
     * Only Manufacturer.SONY gives 1; every other value, including UNKNOWN, gives 2. This id is
     * the first field of getTransferVersion.
     */
    public static int getPlatformId() {
        switch (getManufacturer()) {
            case SONY:
                return 1;
            case SAMSUNG:
            case LG:
            case MOTOROLA:
            case HUAWEI:
            case HTC:
            case UNKNOWN:
            default:
                return 2;
        }
    }

    public static boolean isWifiDirectInWifiMenu() {
        // True for any non-SONY device; on SONY devices only above API 16.
        return !DeviceManager.isSonyDevice() || DeviceManager.getSDKVersion() > Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Scans constants in declaration order and takes the first whose substring appears in the
     * lowercased manufacturer. "lge electronics" gives LG; a string that matches no constant
     * leaves the UNKNOWN default.
     */
    public static Manufacturer getManufacturer() {
        String manufacturer = getManufacturerAsString();
        Manufacturer device = Manufacturer.UNKNOWN;
        for (Manufacturer man : Manufacturer.values()) {
            if (manufacturer.contains(man.manufacturer)) {
                device = man;
                break;
            }
        }
        return device;
    }

    public static boolean isSenderOnly() {
        return !isSonyDevice();
    }

    /**
     * Returns the manufacturer of the device
     *
     * @return The manufacturer as string
     */
    public static String getManufacturerAsString() {
        // Locale.US is fixed so lowercasing does not depend on the user's locale, which keeps the
        // substring matches in getManufacturer stable.
        return Build.MANUFACTURER.toLowerCase(Locale.US);
    }

    /**
     * Returns the model of the phone
     *
     * @return The model of the phone as string
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Checks if we are on a developer variant (engineering or userdebug build or _DEV_ hwconf)
     *
     * @return True if a developer variant
     */
    public static boolean isDeveloperVariant() {
        // The model check applies only when TransferApplication.deviceModel is non-empty, and its
        // lowercase comparison uses the default locale.
        return (Build.TYPE.equals("eng") ||
                Build.TYPE.equals("userdebug") ||
                (!TextUtils.isEmpty(TransferApplication.deviceModel) &&
                TransferApplication.deviceModel.toLowerCase().contains("_dev_")));
    }

    /**
     * Tries, in order, the cached preference, the XML security state, then reflection; the first
     * non-empty value wins. A failed lookup is stored as UNKNOWN, and because that value is
     * non-empty, later calls return it from the cache without retrying.
     */
    public static String getHwConfig(Context context) {
        String hwConfig = XTPreferences.getHwConf(context);
        if (!TextUtils.isEmpty(hwConfig)) {
            return hwConfig;
        }
        try {
            // Parse exceptions leave hwConfig null so the reflection branch runs next.
            hwConfig = XMLParserUtil.getSecurityState();
        } catch (XmlPullParserException | IOException e) {
            // Intentionally left empty. Fall-back on reflection below
        }

        if (TextUtils.isEmpty(hwConfig)) {
            try {
                Class<?> hwConfRevision = Class.forName(HWCONFREVISION_CLASS_NAME);
                if (hwConfRevision != null) {
                    Method hwConfMethod = hwConfRevision.getMethod(HWCONFREVISION_METHOD_NAME, Context.class);
                    if (hwConfMethod != null) {
                        if (!hwConfMethod.isAccessible()) {
                            hwConfMethod.setAccessible(true);
                        }
                        // The class object is passed as the receiver; any exception from lookup,
                        // access or invoke is caught below and leaves hwConfig empty.
                        Object results = hwConfMethod.invoke(hwConfRevision, context);
                        if (results != null) {
                            hwConfig = (String)results;
                        }
                    }
                }
            } catch (Exception e) {
                //Ignoring this exception when it tries to reflect the HW config as it will fail on some devices
            }
            // May store an empty or null value here; the write at the end then stores the final
            // value, possibly UNKNOWN.
            XTPreferences.setHwConf(context, hwConfig);
        }

        if (!TextUtils.isEmpty(hwConfig)) {
            TransferLog.d("HW config revision:" + hwConfig);
        } else {
            TransferLog.e("Could not get HW config revision, set to unknown");
            hwConfig = UNKNOWN;
        }
        XTPreferences.setHwConf(context, hwConfig);
        return hwConfig;
    }

    public static boolean isBatteryBelowAlertLevel(Context context) {
        return isBatteryBelowLevel(context, BatteryLevelMonitor.alertThreshold);
    }

    /**
     * level is a fraction of full charge, not a percentage: levelNow 15 with scale 100 gives 0.15,
     * which is below a level of 0.2.
     */
    public static boolean isBatteryBelowLevel(Context context, double level) {
        // Null if no sticky battery broadcast is available
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Without a sticky battery broadcast the battery is treated as not low.
        if (batteryStatus == null) {
            return false;
        }

        // Return false if we should skip XTM
        if (shouldDisableXTM()) {
            // Devices matched by shouldDisableXTM never report a low battery, so callers do not
            // block on the battery check there.
            return false;
        }

        int levelNow = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // The float cast avoids integer division; without it, 15/100 would be 0.
        float batteryPct = (float) levelNow / scale;
        return batteryPct <= level;
    }

    public static boolean isAppInstalled(Context context, String appPackage) {
        PackageManager appManager = context.getPackageManager();
        try {
            // GET_ACTIVITIES is only a flag for the returned info; presence is decided by whether
            // NameNotFoundException is thrown.
            appManager.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static boolean isCtaDevice(Context context) {
        return isAppInstalled(context, "com.velnenor.cta");
    }

    public static boolean hasDevicePhoneCapabilities(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Tablets and other devices without telephony report PHONE_TYPE_NONE, which disables call
        // log and messages in getAvailableApps.
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean isInternetAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no active network, which is reported as no
        // connection.
        return info != null && info.isConnected();
    }

    public static boolean isInternetAvailableThroughWifi(Context context) {
        NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Builds content for the isIOSTransfer path from the same availability bit mask used by
     * getSupportedContent, without the manufacturer-specific entries.
     */
    private static List<Content> getIOSSupportedContent(Context context, int availableContent) {
        List<Content> returnList = new ArrayList<>();

        // When the transfer type is the cloud variant, music is left out.
        final boolean isIOSCloudTransfer = XTPreferences.getTransferType(context) == XTConstants.TRANSFER_TYPE_ICLOUD;

        //Photos, video, documents and calendar for both iOS and iCloud, music only for iOS
        returnList.add(Content.PHOTOS);
        returnList.add(Content.VIDEO);
        returnList.add(Content.DOCUMENTS);
        returnList.add(Content.CALENDAR);

        if (!isIOSCloudTransfer) {
            returnList.add(Content.MUSIC);
        }

        //Bit 1: contacts, bit 2: call log (only together with contacts), bit 4: conversations
        if ((availableContent & XTConstants.SOCIALPHONEBOOK_AVAILABLE) == XTConstants.SOCIALPHONEBOOK_AVAILABLE) {
            returnList.add(Content.CONTACTS);
            if ((availableContent & XTConstants.CALL_LOG_AVAILABLE) == XTConstants.CALL_LOG_AVAILABLE) {
                returnList.add(Content.CALL_LOG);
            }
        }

        if ((availableContent & XTConstants.MESSAGES_AVAILABLE) == XTConstants.MESSAGES_AVAILABLE) {
            returnList.add(Content.CONVERSATIONS);
        }
        return returnList;
    }

    /**
     * List order follows the add order below, so callers showing it keep this order.
     * transferMethod 3 is treated as SD card transfer and drops media, application data and all
     * manufacturer extras except calendar.
     */
    public static List<Content> getSupportedContent(Context context, int availableContent, boolean setup) {
        final int transferMethod = XTPreferences.getTransferMethod(context);
        final boolean isSdCardTransfer = 3 == transferMethod;
        // During setup with transfer method 2 the contacts, call log and conversations are always included
        final boolean forcePersonalContent = setup && transferMethod == 2;

        List<Content> returnList = new ArrayList<>();
        if (!isSdCardTransfer) {
            returnList.add(Content.MUSIC);
            returnList.add(Content.PHOTOS);
            returnList.add(Content.VIDEO);
            returnList.add(Content.DOCUMENTS);
            // Application data needs API 19 or higher, and on API above 27 it is dropped only when
            // transfer method 1 is used during setup.
            if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.KITKAT) &&
                    (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.O_MR1) ||
                            transferMethod != 1 ||
                            !setup)) {
                returnList.add(Content.APPLICATION_DATA);
            }
        }

        // forcePersonalContent overrides the mask, so with setup and method 2 contacts, call log
        // and conversations appear even when the mask is 0.
        if ((availableContent & XTConstants.SOCIALPHONEBOOK_AVAILABLE) == XTConstants.SOCIALPHONEBOOK_AVAILABLE || forcePersonalContent) {
            returnList.add(Content.CONTACTS);
            if ((availableContent & XTConstants.CALL_LOG_AVAILABLE) == XTConstants.CALL_LOG_AVAILABLE || forcePersonalContent) {
                returnList.add(Content.CALL_LOG);
            }
        }

        if ((availableContent & XTConstants.MESSAGES_AVAILABLE) == XTConstants.MESSAGES_AVAILABLE || forcePersonalContent) {
            returnList.add(Content.CONVERSATIONS);
        }

        // Cases fall through on purpose: Manufacturer.SONY adds its extras and then also reaches
        // the CALENDAR add; SAMSUNG, LG and MOTOROLA add only CALENDAR; the remaining cases add
        // nothing.
        switch (getManufacturer()) {
            case SONY:
                if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.KITKAT) && !isSdCardTransfer) {
                    returnList.add(Content.SETTINGS);
                    returnList.add(Content.WIFI_NETWORKS);
                    if (AlarmsUtil.isAlarmAppInstalledAndEnabled(context)) {
                        returnList.add(Content.ALARMS);
                    }
                    if (EmailUtil.isEmailAppInstalledAndEnabled(context)) {
                        returnList.add(Content.EMAIL_ACCOUNTS);
                    }
                    // During setup the home intent check is skipped; outside setup both conditions
                    // must hold.
                    if (HomeTransferManager.isHomeTransferAllowed() && (setup || HomeTransferManager
                            .isHomeIntentAvailable(context))) {
                        returnList.add(Content.HOME_SCREEN_LAYOUT);
                    }
                }
            case SAMSUNG://fall through
            case LG://fall through
            case MOTOROLA://fall through
                returnList.add(Content.CALENDAR);
            case HUAWEI://fall through
            case HTC://fall through
            case UNKNOWN://fall through
            default:
        }
        return returnList;
    }

    public static List<Content> getSupportedContent(Context context, boolean setup) {
        if (XTPreferences.isIOSTransfer(context)) {
            return getIOSSupportedContent(context, getAvailableApps(context));
        }
        return getSupportedContent(context, getAvailableApps(context), setup);
    }

    /**
     * Returns a bit mask: SOCIALPHONEBOOK_AVAILABLE, CALL_LOG_AVAILABLE only together with it, and
     * MESSAGES_AVAILABLE. For example, a tablet on API 24 without telephony gets only the
     * phonebook bit.
     */
    public static int getAvailableApps(Context context) {
        int availableApps = 0;
        if (shouldUseContentProvidersForRestore(context) ||
            DeviceManager.isAppInstalled(context, "com.sonyericsson.android.socialphonebook")) {
            availableApps |= XTConstants.SOCIALPHONEBOOK_AVAILABLE;
            if (DeviceManager.hasDevicePhoneCapabilities(context)) {
                availableApps |= XTConstants.CALL_LOG_AVAILABLE;
            }
        }
        // Messages require telephony regardless of API level or installed packages.
        if (DeviceManager.hasDevicePhoneCapabilities(context) &&
            (shouldUseContentProvidersForRestore(context) ||
             DeviceManager.isAppInstalled(context, "com.sonyericsson.conversations"))) {
            availableApps |= XTConstants.MESSAGES_AVAILABLE;
        }
        return availableApps;
    }

    public static boolean getIsTablet() {
        String chars = SystemProperties.get("ro.build.characteristics");
        // Lowercased before matching, so "Tablet" and "tablet" both count; a missing property
        // gives false.
        return !TextUtils.isEmpty(chars) && chars.toLowerCase().contains("tablet");
    }

    /**
     * Returns the commercial name of the device if available.
     * If the commercial name is not available it will fall back to manufacturer and model.
     *
     * @return The commercial name or model of the device
     */
    public static String getDeviceCommercialName() {
        // An empty or missing property falls back to manufacturer plus model.
        String deviceCommercialName = SystemProperties.get("ro.semc.product.name");
        if (TextUtils.isEmpty(deviceCommercialName)) {
            // If commercial name cannot be found return the current fallback which includes manufacturer and model
            deviceCommercialName = getDeviceName();
        }
        return deviceCommercialName;
    }

    /**
     * @return true if USB devices cannot be used as external storage on this model.
     */
    public static boolean shouldDisableUsbOtg() {
        // Used by isUSBHostSupported to veto the platform USB host feature.
        return checkIfDeviceIsInList(USB_RECEIVING_DISABLED_DEVICES);
    }

    public static boolean sdCardSlotExists() {
        return !checkIfDeviceIsInList(DEVICES_WITHOUT_SD_CARD_SUPPORT);
    }

    public static boolean shouldDisableXTM() {
        // All three must hold: API 28 or higher, Manufacturer.SONY, and a flavor listed in
        // DEVICES_WITHOUT_XTM_SUPPORT.
        return isTargetSdkOrHigher(Build.VERSION_CODES.P) && isSonyDevice() && isDeviceWithoutXTMSupport();
    }

    public static boolean isDeviceWithoutXTMSupport() {
        String device = SystemProperties.get("ro.build.flavor", UNKNOWN);
        for (String flavor : DEVICES_WITHOUT_XTM_SUPPORT) {
            if (device.contains(flavor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefix match on the raw model string, case-sensitive, unlike isDeviceBlanc which upper-cases
     * the model first.
     */
    public static boolean checkIfDeviceIsInList(String[] devices) {
        String model = Build.MODEL;
        for (String dev : devices) {
            if (model.startsWith(dev)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSdCardTransferSupported(Context context) {
        // Needs the full platform check plus a model outside DEVICES_WITHOUT_SD_CARD_SUPPORT.
        return isSonyXperiaPlatform(context) && sdCardSlotExists();
    }

    public static void setLauncherIconEnabled(Context context, boolean show) {
        int state = show ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        ComponentName componentName = new ComponentName(context, LaunchActivity.class);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the launcher component state
        // changes.
        pm.setComponentEnabledSetting(
                componentName, state, PackageManager.DONT_KILL_APP);
    }

    public static boolean isLauncherIconEnabled(Context context) {
        ComponentName componentName = new ComponentName(context, LaunchActivity.class);
        PackageManager pm = context.getPackageManager();
        // Only an explicit ENABLED state counts; the manifest default, reported as
        // COMPONENT_ENABLED_STATE_DEFAULT, returns false here.
        int state = pm.getComponentEnabledSetting(componentName);
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Returns the name of the device including the manufacturer.
     * It can be used as a fallback if the commercial name cannot be read.
     *
     * @return The name as string
     */
    private static String getDeviceName() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer when the model already starts with it; the comparison
        // is case-sensitive, so "acme" with model "Acme X1" gives "acme Acme X1".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Checks if full backup without confirm is available on the current device
     *
     * @return True if full backup without confirm is available on the device
     */
    public static boolean isFullBackupWithoutConfirmAvailable() {
        return BackupManagerHelper.isFullBackupWithoutConfirmAvailable();
    }

    /**
     * Checks if permission for backup is available on the current device
     *
     * @param context The application context used for the permission check
     * @return True if permission for backup is available on the device
     */
    private static boolean isBackupPermissionAvailable(Context context) {
        // Checks the permission for this process's pid and uid, so the result reflects what this
        // app itself was granted.
        return context.getApplicationContext().checkPermission("android.permission.BACKUP",
                android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return true if device is from sony otherwise false
     */
    public static boolean isSonyDevice() {
        return getManufacturer() == Manufacturer.SONY;
    }

    /**
     * Only types 1 and 2 are checked; any other type returns false. xtVersionInfo must have at
     * least four numeric entries, otherwise indexing or Integer.valueOf throws.
     */
    public static boolean versionsOkForTransfer(final int transferType, String[] xtVersionInfo, Context context) {
        boolean allowTransfer = false;
        switch (transferType) {

            case 1:
            case 2:
                final int xtApkVersion = getAPKVersionCode(context);
                // Records the peer version before the decision, so it is kept even when the
                // transfer is refused.
                sOtherDeviceApkVersion = Integer.valueOf(xtVersionInfo[2]);
                final int transferVersion = Integer.valueOf(xtVersionInfo[3]);

                //Only allow transfer if both devices meet each other's minimum version
                allowTransfer = (xtApkVersion >= transferVersion) &&
                                sOtherDeviceApkVersion >= XTConstants.MINIMUM_ALLOWED_VERSION_CODE;

                break;
            default:
                break;
        }

        return allowTransfer;
    }

    public static boolean isTargetSdkOrHigher(final int apiLevel) {
        return android.os.Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean isTargetSdkOrLower(int apiLevel) {
        return android.os.Build.VERSION.SDK_INT <= apiLevel;
    }

    /**
     * True when the running API is above apiLevel, or equal to it on a preview build. With
     * apiLevel 25, API 26 gives true, and API 25 gives true only when PREVIEW_SDK_INT is above 0.
     */
    public static boolean isBuildSdkHigher(int apiLevel) {

        return (apiLevel < android.os.Build.VERSION.SDK_INT)
                || (apiLevel == android.os.Build.VERSION.SDK_INT
                && android.os.Build.VERSION.PREVIEW_SDK_INT > 0);
    }

    public static boolean isBackupManagerVersionOk(int backupManagerVersionCodeOtherDevice) {
            // Thresholds in ascending order; the loop walks them from the highest down.
            int[] manifests = {14, 18, 21, 24, 26 };
            boolean isOk = false;
            for (int i = manifests.length -1; i >= 0; i--) {
                // Picks the highest threshold not above the peer's code, and passes only if this
                // device's API reaches it. Peer 25 picks 24, so API 23 fails; a peer below 14
                // matches none and fails.
                if (manifests[i] <= backupManagerVersionCodeOtherDevice) {
                    isOk = manifests[i] <= getSDKVersion();
                    break;
                }
            }
            return isOk;
    }

    public static int getOtherDeviceApkVersion() {
        return sOtherDeviceApkVersion;
    }

    public static void setOtherDeviceApkVersion(int otherDeviceApkVersion) {
        DeviceManager.sOtherDeviceApkVersion = otherDeviceApkVersion;
    }

    public static boolean isDeviceEncrypted(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE ==
                dpm.getStorageEncryptionStatus();
    }

    public static boolean isNotificationChannelAvailable() {
        // True from API 26, or on an API 25 preview build.
        return isBuildSdkHigher(Build.VERSION_CODES.N_MR1);
    }

    public static boolean isDeviceBlanc() {
        // Upper-cased before matching, so a lowercase model prefix also matches.
        return Build.MODEL.toUpperCase().startsWith(BLANC_MODEL_NAME);
    }

    public static boolean isUsageStatsManagerAvailable() {
        return isSonyDevice() && isTargetSdkOrHigher(Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Protocol version included in the transfer version string.
     */
    public static String getXtmProtocolVersion() {
        return "V6";
    }

    public static List<ContentType2> getSupportedContentTypes(Context context, boolean setup) {
        return toContentTypes(getSupportedContent(context, setup));
    }

    public static List<ContentType2> getSupportedContentTypes(Context context, int availableContent, boolean setup) {
        return toContentTypes(getSupportedContent(context, availableContent, setup));
    }

    private static List<ContentType2> toContentTypes(List<Content> contents) {
        List<ContentType2> types = new ArrayList<>();
        for (Content content : contents) {
            // Relies on each Content constant having a ContentType2 constant with the same name;
            // valueOf throws IllegalArgumentException otherwise.
            types.add(ContentType2.valueOf(content.name()));
        }
        return types;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean canControlWifi() {
        // True up to and including API 28.
        return isTargetSdkOrLower(Build.VERSION_CODES.P);
    }

    public static boolean hasRegionalPrivacyPolicy() {
        return isSonyDevice();
    }

    public static boolean isUsVariant() {
        // Compares only the country of the default locale with "US", so the language is ignored.
        return Locale.US.getCountry().equals(Locale.getDefault().getCountry());
    }

    public static boolean isDefaultSmsSupported(Context context) {
        return isTargetSdkOrHigher(Build.VERSION_CODES.KITKAT) && hasDevicePhoneCapabilities(context);
    }

    public static boolean isDebuggable(Context context) {
        // Reads the debuggable flag of this app's ApplicationInfo, not the build type used in
        // isDeveloperVariant.
        return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
