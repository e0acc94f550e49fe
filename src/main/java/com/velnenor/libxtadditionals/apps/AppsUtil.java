package com.velnenor.libxtadditionals.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.velnenor.libxtadditionals.LibLog;

import java.util.Arrays;
import java.util.List;

/**
 * Util class for Android app related methods.
 */
public class AppsUtil {

    /**
     * Length of the SHA part that extractPackageName strips before ".apk".
     */
    private static final int APK_SHA_SIZE = 8;

    private static final String[] SYSTEM_APPS = {
            "com.sonyericsson.conversations",
            "com.sonyericsson.android.socialphonebook",
            "com.android.calendar",
            "com.sonyericsson.home",
            "com.velnenor.home",
            "com.android.phone",
            "com.android.settings",
            "com.sonyericsson.android.camera",
            "com.android.providers.contacts"
    };

    private static final String[] BLACKLISTED_APPS = {
            "com.google.android.play.games", "com.google.android.instantapps.supervisor"
    };

    private AppsUtil() {
    }

    /**
     * Check if the ApplicationInfo has been flagged to allow backup.
     *
     * @param applicationInfo to check.
     * @return boolean true if it allows to backup information else false.
     */
    public static boolean allowsBackupData(ApplicationInfo applicationInfo) {
        return ((applicationInfo.flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0);
    }

    /**
     * Check if the ApplicationInfo has been started.
     *
     * @param applicationInfo to check.
     * @return boolean false if it's new installed but never started and
     * returns true if it's started at least one time.
     */
    public static boolean isApplicationStarted(ApplicationInfo applicationInfo) {
        return ((applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) == 0);
    }

    /**
     * Try to determine whether an installed package is a system application.
     * If the app is installed below /system or /oem path it counts as system app.
     * In addition, all com.sony packages are also considered system apps.
     *
     * @param applicationInfo The applicationInfo containing info about the installed app.
     * @return true if it is a system app, false otherwise.
     */
    public static boolean isSystemApp(ApplicationInfo applicationInfo) {
        // Any package whose name begins with "com.sony" counts, including both "com.sonyericsson"
        // and "com.velnenor" names.
        if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                || applicationInfo.sourceDir.startsWith("/system/")
                || applicationInfo.sourceDir.startsWith("/oem/")
                || applicationInfo.packageName.startsWith("com.sony")) {
            return true;
        }
        return false;
    }

    /**
     * Compares packages installation date with a reference package installation date.
     * If the package has been installed up to 60 sec later than the reference it is considered
     * pre installed.
     *
     * @param packageInfo to compare.
     * @param referencePackageInfo the app to compare to.
     * @return true if the package is considered pre-installed.
     */
    public static boolean isPreInstalled(PackageInfo packageInfo,
            PackageInfo referencePackageInfo) {
        // 60_000 ms is the 60 second tolerance. Example: with the reference installed at 1,000,000
        // ms, a package at 1,059,000 ms counts as pre-installed and one at 1,061,000 ms does not.
        // A null package returns false; the reference must not be null.
        if (packageInfo != null
                && packageInfo.firstInstallTime <= referencePackageInfo.firstInstallTime
                + 60_000L) {
            return true;
        }
        return false;
    }

    public static boolean isBlacklisted(String packageName) {
        for (String blacklistedApp : BLACKLISTED_APPS) {
            // Matching ignores case. A null name throws NullPointerException.
            if (packageName.equalsIgnoreCase(blacklistedApp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a suitable system app to be used as reference when calculating
     * if package should be considered pre-installed. The method returns the
     * first package in the given list that is one of the known system apps.
     *
     * @param packages all installed packages.
     * @return the first known system package found, or null if there is none
     */
    public static PackageInfo getLatestInstalledSystemPackage(List<PackageInfo> packages) {
        PackageInfo referencePackage = null;

        List <String> systemPackages = Arrays.asList(SYSTEM_APPS);
        for (PackageInfo pkgInfo : packages) {
            if (systemPackages.contains(pkgInfo.packageName)) {
                LibLog.d("Using system application " + pkgInfo.packageName
                        + " with installation time " + pkgInfo.firstInstallTime + " as reference");
                referencePackage = pkgInfo;
                break;
            }
        }
        if (referencePackage == null) {
            LibLog.d("No system application found to use as reference,"
                    + " this log should NEVER be reached unless "
                    + "the user has manually removed system applications.");
        }
        return referencePackage;
    }

    /**
     * Extract individual package names by removing the SHA part from apks.
     * The SHA part is of size APK_SHA_SIZE and is placed right before the ".apk" ending.
     *
     * @param str package name with SHA part
     * @return package name without SHA part
     */
    public static String extractPackageName(String str) {
        String strippedName = str;
        int index = str.lastIndexOf('.');
        // The last dot must sit right before "apk" and leave room for the 8-character SHA.
        // Example: "com.foo12345678.apk" has its last dot at 15, so the result is the first 7
        // characters, "com.foo". Any other string is returned unchanged.
        if (str.endsWith("apk") && index >= AppsUtil.APK_SHA_SIZE
                && index == strippedName.length() - "apk".length() - 1) {
            strippedName = str.substring(0, index - AppsUtil.APK_SHA_SIZE);
        }

        return strippedName;
    }

}
