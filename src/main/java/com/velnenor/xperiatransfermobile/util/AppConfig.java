/*
 * Static, process-wide settings: three package-name strings for other apps and a set of boolean
 * switches, some fixed at compile time and some reassignable at runtime.
 */
package com.velnenor.xperiatransfermobile.util;

import com.velnenor.xperiatransfermobile.TransferApplication;

/**
 * Behavior flags and app package names that are used in more than one class.
 */

public class AppConfig {

    /**
     * Copied from TransferApplication.isIosBackupEnabled once, when this class is initialized.
     * Later changes to that field are not seen here.
     */
    public static final boolean iosBackupEnabled = TransferApplication.isIosBackupEnabled;
    public static String marketPackage = "com.android.vending";
    public static String searchBoxPackage = "com.baidu.searchbox";
    public static String settingsPackage = "com.android.settings";

    /**
     * Fields without final can be reassigned while the app runs. The final literals are
     * compile-time constants, so callers get their values built in.
     */
    public static boolean iosTransferEnabled = true;
    public static boolean androidTransferEnabled = true;
    public static boolean cloudEntryPointEnabled = true;
    public static boolean fourthFeatureEnabled = true;
    public static final boolean debugEnabled = true;
    public static final boolean FLAG_ANDROID = true;
    public static final boolean FLAG_IOS = true;
    public static final boolean FLAG_WINDOWS = true;
    public static final boolean FLAG_NOT_LISTED = true;
    public static final boolean CLEAN_UP_DOWNLOADS = true;
    public static final boolean alwaysTrue = true;
    public static boolean keepTempFiles = false;
    public static boolean encryptionDisabled = false;
    public static boolean wifiDirectSupported = true;
    public static boolean lanSupported = true;
    public static boolean wpsDisplaySupported = true;
    public static boolean wpsSupported = true;
    public static final boolean RATE_DIALOG_DISABLED = false;

}
