package com.velnenor.xperiatransfermobile.util;

import com.velnenor.xperiatransfermobile.TransferApplication;

/**
 * Behavior flags and app package names that are used in more than one class.
 */

public class AppConfig {

    public static final boolean iosBackupEnabled = TransferApplication.isIosBackupEnabled;
    public static String marketPackage = "com.android.vending";
    public static String searchBoxPackage = "com.baidu.searchbox";
    public static String settingsPackage = "com.android.settings";

    public static boolean firstFeatureEnabled = true;
    public static boolean secondFeatureEnabled = true;
    public static boolean thirdFeatureEnabled = true;
    public static boolean fourthFeatureEnabled = true;
    public static final boolean debugEnabled = true;

    static {
        boolean mediaSyncEnabled = TransferApplication.isMediaSyncEnabled;
    }

}
