/*
 * Registers a fixed set of extra device-admin policies by appending one DeviceAdminInfo.PolicyInfo
 * for each constant declared here to a list the caller supplies. Each PolicyInfo pairs an integer
 * ident from the constants with a tag string and two framework string resource ids, one for its
 * label and one for its description. appendPolicies keeps no state and only appends, so the caller
 * owns the list and decides when it is built. Calling it twice on the same list adds every entry
 * again.
 */
package com.velnenor.enterprise.admin;

import android.app.admin.DeviceAdminInfo.PolicyInfo;

import com.android.internal.R;

import java.util.ArrayList;

/**
 * A helper class for registering Sony Mobile defined policies.
 *
 */
public class SomcPolicyRegister {
    /**
     * Policy idents, passed as the first PolicyInfo argument. The 40 values are all distinct and
     * lie between 64 and 114. They are not contiguous (66, 75, 78, 86, 90, 98, 99, 105, 106, 108
     * and 113 are unused here) and not declared in numeric order, so check a new value against the
     * whole block, not just its neighbours.
     */
    public static final int USES_POLICY_DISABLE_SYSTEM_UI = 65;
    public static final int USES_POLICY_RESTRICT_CHANGE_HOME_APP = 67;
    public static final int USES_POLICY_DISABLE_VOLUME_BUTTONS = 68;
    public static final int USES_POLICY_ALLOWED_WIFI_SSID = 69;

    public static final int USES_POLICY_DISABLE_FACTORY_RESET = 70;
    /**
     * The tag registered for this ident is "mounting-external-storage", without the "disable-"
     * prefix the constant name carries. Tags are separate strings and do not always follow the
     * constant names.
     */
    public static final int USES_POLICY_DISABLE_MOUNTING_EXTERNAL_STORAGE
            = 71;
    /**
     * This is the lowest ident in the block, declared out of order between 71 and 72. It is
     * appended next to last in appendPolicies.
     */
    public static final int USES_POLICY_ENCRYPTED_SDCARD = 64;
    public static final int USES_POLICY_DISABLE_WIFI = 72;
    public static final int USES_POLICY_BLUETOOTH_PERMISSIONS = 73;
    public static final int USES_POLICY_DISABLE_TETHERING = 74;
    public static final int USES_POLICY_PASSWORD_RECOVERY = 76;
    public static final int USES_POLICY_DISABLE_APPLICATION = 77;
    public static final int USES_POLICY_DISABLE_DATA_ROAMING = 79;
    public static final int USES_POLICY_DISABLE_ROAMING_AUTO_SYNC
            = 80;
    public static final int USES_POLICY_DISABLE_USB_DEBUG = 81;
    public static final int USES_POLICY_DISABLE_NON_MARKET_APPS = 82;

    public static final int USES_POLICY_DISABLE_SCREENSHOT = 84;
    public static final int USES_POLICY_DISABLE_USB_MASS_STORAGE = 85;
    /**
     * 83 is declared after 84 and 85. Declaration order has no effect, since only the values are
     * passed on.
     */
    public static final int USES_POLICY_DISABLE_LOCATION = 83;

    public static final int USES_POLICY_LIMIT_ROAMING_DATA = 87;
    public static final int USES_POLICY_DISABLE_POP_IMAP_EMAIL = 88;
    public static final int USES_POLICY_DISABLE_CONSUMER_EMAIL = 89;
    public static final int USES_POLICY_DISABLE_DEACTIVATION = 91;
    public static final int USES_POLICY_DISABLE_SAFE_MODE = 92;

    public static final int USES_POLICY_INSTALL_UNINSTALL_APPLICATION = 93;
    public static final int USES_POLICY_DISABLE_ADD_USER = 94;
    public static final int USES_POLICY_DISABLE_NFC = 95;
    public static final int USES_POLICY_REMOTE_CONTROL = 109;
    public static final int USES_POLICY_DISABLE_MOBILE_DATA = 96;
    public static final int USES_POLICY_DISABLE_SETTINGS = 97;
    public static final int USES_POLICY_DISABLE_AUTO_SYNC_DATA = 100;
    public static final int USES_POLICY_DISABLE_REBOOT_AND_SHUTDOWN = 101;
    public static final int USES_POLICY_DISABLE_OSV_EXECUTION = 102;
    public static final int USES_POLICY_AUTO_BOOT_MODE = 103;
    public static final int USES_POLICY_DISABLE_MOCK_LOCATION = 104;
    public static final int USES_POLICY_FIX_APN = 107;
    public static final int USES_POLICY_LOCATION_SETTING_FIXED_ON = 110;
    public static final int USES_POLICY_DISABLE_SCREEN_SLEEP = 111;
    public static final int USES_POLICY_LOCK_TOP_ACTIVITY = 112;
    /**
     * The highest ident in the block, and the last entry appended by appendPolicies.
     */
    public static final int USES_POLICY_ENTERPRISE_API = 114;

    /**
     * Method for registering new device admin policies.
     *
     * @param outPolicyList List the policies are appended to.
     */
    public static void appendPolicies(ArrayList<PolicyInfo> outPolicyList) {
        // Entries are added in this fixed call order, which is not ident order (65, 67, 71, 72 and
        // so on, with 64 appended next to last), so a consumer that needs ident order must sort. A
        // null list fails with a NullPointerException on this first add. Existing entries are kept
        // and duplicates are not checked, so a second call on the same list appends all 40 entries
        // again.
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_SYSTEM_UI,
                "disable-system-ui",
                R.string.policylab_disableSystemUI,
                R.string.policydesc_disableSystemUI));
        // The arguments are ident, tag, label resource id and description resource id. The ids
        // come from com.android.internal.R, so each named string must exist in the framework
        // resources or this class will not compile.
        outPolicyList.add(new PolicyInfo(USES_POLICY_RESTRICT_CHANGE_HOME_APP,
                "restrict-change-home-app",
                R.string.policylab_restrictchangehomeapp,
                R.string.policydesc_restrictchangehomeapp));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_MOUNTING_EXTERNAL_STORAGE,
                "mounting-external-storage",
                R.string.policylab_disableMountingExternalStorage,
                R.string.policydesc_disableMountingExternalStorage));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_WIFI,
                "disable-wifi",
                R.string.policylab_disableWifi,
                R.string.policydesc_disableWifi));
        // The tag "bluetooth-permissions" has no "disable-" prefix, and its resources use the
        // short policylab_bluetooth and policydesc_bluetooth names.
        outPolicyList.add(new PolicyInfo(USES_POLICY_BLUETOOTH_PERMISSIONS,
                "bluetooth-permissions",
                R.string.policylab_bluetooth,
                R.string.policydesc_bluetooth));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_TETHERING,
                "disable-tethering",
                R.string.policylab_tethering,
                R.string.policydesc_tethering));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_DATA_ROAMING,
                "disable-data-roaming",
                R.string.policylab_disableDataRoaming,
                R.string.policydesc_disableDataRoaming));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_ROAMING_AUTO_SYNC,
                "disable-roaming-auto-sync",
                R.string.policylab_disableRoamingAutoSync,
                R.string.policydesc_disableRoamingAutoSync));
        // The tag is "disable-usb-debugging" while the constant says USB_DEBUG. Code that matches
        // on tags must use the string given here.
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_USB_DEBUG,
                "disable-usb-debugging",
                R.string.policylab_disableUsbDebugging,
                R.string.policydesc_disableUsbDebugging));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_SCREENSHOT,
                "disable-screenshot",
                R.string.policylab_disableScreenshot,
                R.string.policydesc_disableScreenshot));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_NON_MARKET_APPS,
                "disable-non-market-apps",
                R.string.policylab_disableNonMarketApps,
                R.string.policydesc_disableNonMarketApps));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_USB_MASS_STORAGE,
                "disable-usb-mass-storage",
                R.string.policylab_disableUsbMassStorage,
                R.string.policydesc_disableUsbMassStorage));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_LOCATION,
                "disable-location",
                R.string.policylab_disableLocation,
                R.string.policydesc_disableLocation));
        // DISABLE_APPLICATION uses the generic policylab_application and policydesc_application
        // resources, whose names contain no "disable".
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_APPLICATION,
                "disable-application",
                R.string.policylab_application,
                R.string.policydesc_application));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_POP_IMAP_EMAIL,
                "disable-pop-imap-email",
                R.string.policylab_disablePopImapEmail,
                R.string.policydesc_disablePopImapEmail));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_CONSUMER_EMAIL,
                "disable-consumer-email",
                R.string.policylab_disableConsumerEmail,
                R.string.policydesc_disableConsumerEmail));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_DEACTIVATION,
                "disable-deactivation",
                R.string.policylab_disableDeactivation,
                R.string.policydesc_disableDeactivation));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_OSV_EXECUTION,
                "disable-osv-execution",
                R.string.policylab_disableOsvExecution,
                R.string.policydesc_disableOsvExecution));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_SAFE_MODE,
                "disable-safe-mode",
                R.string.policylab_disablesafemode,
                R.string.policydesc_disablesafemode));
        outPolicyList.add(new PolicyInfo(USES_POLICY_PASSWORD_RECOVERY,
                "password-recovery",
                R.string.policylab_passwordRecovery,
                R.string.policydesc_passwordRecovery));
        // USES_POLICY_DISABLE_ADD_USER is registered under the tag "disable-adding-guest-user"
        // with guest-user label and description resources. Its tag therefore names a narrower case
        // than the constant does.
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_ADD_USER,
                "disable-adding-guest-user",
                R.string.policylab_disableAddingGuestUser,
                R.string.policydesc_disableAddingGuestUser));
        outPolicyList.add(new PolicyInfo(USES_POLICY_REMOTE_CONTROL,
                "remote-control",
                R.string.policylab_remote_control,
                R.string.policydesc_remote_control));
        outPolicyList.add(new PolicyInfo(USES_POLICY_LIMIT_ROAMING_DATA,
                "limit-roaming-data",
                R.string.policylab_limitRoamingData,
                R.string.policydesc_limitRoamingData));
        outPolicyList.add(new PolicyInfo(USES_POLICY_INSTALL_UNINSTALL_APPLICATION,
                "install-uninstall-application",
                R.string.policylab_install_uninstall_application,
                R.string.policydesc_install_uninstall_application));
        // The resource names here say VolumeKey while the constant and the tag say volume buttons.
        // The resource ids are looked up by these exact names.
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_VOLUME_BUTTONS,
                "disable-volume-buttons",
                R.string.policylab_disableVolumeKey,
                R.string.policydesc_disableVolumeKey));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_FACTORY_RESET,
                "disable-factory-reset",
                R.string.policylab_disable_factory_reset,
                R.string.policydesc_disable_factory_reset));
        // USES_POLICY_ALLOWED_WIFI_SSID is registered as "restrict-wifi-networks", while its label
        // and description resources keep the allowedWifiSsid name.
        outPolicyList.add(new PolicyInfo(USES_POLICY_ALLOWED_WIFI_SSID,
                "restrict-wifi-networks",
                R.string.policylab_allowedWifiSsid,
                R.string.policydesc_allowedWifiSsid));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_REBOOT_AND_SHUTDOWN,
                "disable-reboot-and-shutdown",
                R.string.policylab_disableRebootAndShutdown,
                R.string.policydesc_disableRebootAndShutdown));
        outPolicyList.add(new PolicyInfo(USES_POLICY_AUTO_BOOT_MODE,
                "auto-boot-mode",
                R.string.policylab_autoBootMode,
                R.string.policydesc_autoBootMode));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_MOCK_LOCATION,
                "disable-mock-location",
                R.string.policylab_disableMockLocation,
                R.string.policydesc_disableMockLocation));
        outPolicyList.add(new PolicyInfo(USES_POLICY_FIX_APN,
                "fix-apn",
                R.string.policylab_fix_apn,
                R.string.policydesc_fix_apn));
        outPolicyList.add(new PolicyInfo(USES_POLICY_LOCATION_SETTING_FIXED_ON,
                "location-setting-fixed-on",
                R.string.policylab_locationSettingFixedOn,
                R.string.policydesc_locationSettingFixedOn));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_SCREEN_SLEEP,
                "disable-screen-sleep",
                R.string.policylab_disableScreenSleep,
                R.string.policydesc_disableScreenSleep));
        outPolicyList.add(new PolicyInfo(USES_POLICY_LOCK_TOP_ACTIVITY,
                "lock-top-activity",
                R.string.policylab_lockTopActivity,
                R.string.policydesc_lockTopActivity));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_MOBILE_DATA,
                "disable-mobile-data",
                R.string.policylab_disableMobileData,
                R.string.policydesc_disableMobileData));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_SETTINGS,
                "disable-settings",
                R.string.policylab_disableSettings,
                R.string.policydesc_disableSettings));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_NFC,
                "disable-nfc",
                R.string.policylab_disableNfc,
                R.string.policydesc_disableNfc));
        outPolicyList.add(new PolicyInfo(USES_POLICY_DISABLE_AUTO_SYNC_DATA,
                "disable-auto-sync-data",
                R.string.policylab_disableAutoSyncData,
                R.string.policydesc_disableAutoSyncData));

        // ENCRYPTED_SDCARD, ident 64, is appended after every other entry except ENTERPRISE_API,
        // so a position in the list cannot be used to infer an ident.
        outPolicyList.add(new PolicyInfo(USES_POLICY_ENCRYPTED_SDCARD,
                "encrypted-sdcard",
                R.string.policylab_encryptedSdcard,
                R.string.policydesc_encryptedSdcard));
        // This is the last entry. The method returns after it with the list grown by exactly 40
        // elements.
        outPolicyList.add(new PolicyInfo(USES_POLICY_ENTERPRISE_API,
                "sony-mobile-enterprise-api",
                R.string.policylab_enterprise_api,
                R.string.policydesc_enterprise_api));

    }
}
