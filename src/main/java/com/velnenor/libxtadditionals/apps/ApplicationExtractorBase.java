/*
 * Provides shared setup for application extraction: callers set the storage path, data-only mode
 * and output path with its key, then loadApplications scans installed packages into two lists that
 * a subclass picks from. Every app kept is non-system, not blacklisted and not pre-installed
 * relative to the newest system package. Those that also allow backup and have been started go
 * into a second, backed-up list. Cancellation is a volatile flag that subclasses poll between
 * steps.
 */
package com.velnenor.libxtadditionals.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extract all application APK files and the application data.
 */
public abstract class ApplicationExtractorBase extends ContentExtractor {
    public static final String APPLICATION_DATA_FILE_NAME = "app_data";

    protected static final String CONTENT_NAME = "APPLICATION_DATA";

    /**
     * Static, so setting it through any instance changes it for every instance.
     */
    protected static boolean mIsXperiaPlatform;

    protected String mOutputPath;

    protected String mStoragePath;

    protected byte[] mEncryptionKey;

    protected boolean mOnlyTakeData;

    /**
     * Volatile so a cancel from another thread is seen by the thread running the extraction.
     */
    protected volatile boolean mIsCancelled;

    protected List<ApplicationInfo> mAllApplicationsList;
    protected List<ApplicationInfo> mBackedUpApplicationsList;

    public ApplicationExtractorBase() {
        super(ContentExtractor.ContentType.Other);
    }

    public void setIsXperiaPlatform(boolean isXperiaPlatform) {
        mIsXperiaPlatform = isXperiaPlatform;
    }

    public void setStoragePath(String path) {
        mStoragePath = path;
    }

    /**
     * Sets if it should only take the application data and not backup the APKs.
     * @param isOnlyAppData true to only take the application data
     */
    public void setOnlyTakeData(boolean isOnlyAppData) {
        mOnlyTakeData = isOnlyAppData;
    }

    @Override
    public void setOutputPath(String path, EncryptionType encryption, byte[] encryptionKey) {
        // In SD-card transfers the given path is ignored and the file goes into a fixed temp
        // folder under mStoragePath, so setStoragePath must be called first; otherwise a path
        // "/out" gives "/out/app_data".
        if (TransferUtils.getTransferType() == TransferUtils.TransferType.SDCARD) {
            mOutputPath = mStoragePath + File.separator + "XperiaTransferTemp"
                    + File.separator + APPLICATION_DATA_FILE_NAME;
        } else {
            mOutputPath = path + File.separator + APPLICATION_DATA_FILE_NAME;
        }

        mEncryptionKey = encryptionKey;
    }

    @Override
    public void setOutputPath(String path, EncryptionType encryption, byte[] encryptionKey,
            byte[] encryptionKeyExtra) {
        super.setOutputPath(path, encryption, encryptionKey, encryptionKeyExtra);

        // The key is combined only when encryption is on and both parts exist; otherwise this
        // overload leaves mEncryptionKey as it was.
        if (encryption != EncryptionType.NoEncryption
                && encryptionKey != null && encryptionKeyExtra != null) {
            mEncryptionKey = Encryption.createCombinedEncryptionKey(encryptionKey,
                    encryptionKeyExtra);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        mIsCancelled = true;
        LibLog.d("Cancel extraction of applications");
    }

    /**
     * Both lists are replaced on each call; if no latest system package is found, the method
     * returns with both lists empty.
     */
    protected void loadApplications(Context context) {
        mBackedUpApplicationsList = new ArrayList<ApplicationInfo>();
        mAllApplicationsList = new ArrayList<ApplicationInfo>();

        PackageManager pm = context.getPackageManager();

        List<ApplicationInfo> appInfoList = pm.getInstalledApplications(0);
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        Map<String, PackageInfo> packageInfoMap = convertPackageListToMap(packageInfoList);
        PackageInfo latestInstalledPackage = AppsUtil
                .getLatestInstalledSystemPackage(packageInfoList);
        if (latestInstalledPackage == null) {
            return;
        }

        for (ApplicationInfo applicationInfo : appInfoList) {
            if (AppsUtil.isBlacklisted(applicationInfo.packageName)
                    || AppsUtil.isSystemApp(applicationInfo)) {
                continue;
            }
            // Looks up the matching PackageInfo by package name, since installed applications and
            // installed packages come from two separate queries.
            PackageInfo packageInfo = packageInfoMap.get(applicationInfo.packageName);

            if (AppsUtil.isPreInstalled(packageInfo, latestInstalledPackage)) {
                continue;
            }

            // Every app added here is also added to the all-apps list below, so the backed-up list
            // is always a subset of it.
            if (AppsUtil.allowsBackupData(applicationInfo)
                    && AppsUtil.isApplicationStarted(applicationInfo)) {
                mBackedUpApplicationsList.add(applicationInfo);
            }

            mAllApplicationsList.add(applicationInfo);
        }
    }

    protected List<ApplicationInfo> getBackedUpApplicationsList() {
        return mBackedUpApplicationsList;
    }

    protected List<ApplicationInfo> getAllApplicationsList() {
        return mAllApplicationsList;
    }

    /**
     * Extract package names as string array
     * @param applicationsList list of ApplicationInfo objects to get the package names from
     * @return list of package names
     */
    protected String[] extractPackageNames(List<ApplicationInfo> applicationsList) {
        // Keeps list order; an empty list yields an empty array.
        String[] packageNamesList = new String[applicationsList.size()];
        for (int i = 0; i < applicationsList.size(); i++) {
            packageNamesList[i] = applicationsList.get(i).packageName;
        }
        return packageNamesList;
    }

    /**
     * If two entries share a package name, the later one replaces the earlier in the map.
     */
    protected Map<String, PackageInfo> convertPackageListToMap(List<PackageInfo> packages) {
        Map<String, PackageInfo> packageInfoMap = new HashMap<String, PackageInfo>();

        for (PackageInfo packageInfo : packages) {
            packageInfoMap.put(packageInfo.packageName, packageInfo);
        }

        return packageInfoMap;
    }
}
