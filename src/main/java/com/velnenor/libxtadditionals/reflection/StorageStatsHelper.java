/*
 * Fills a PackageStats with one package's cache, code and data sizes by calling
 * StorageStatsManager and StorageStats through reflection, then passes it to an
 * IPackageStatsObserver. Both classes are looked up by name, and the listener is called on the
 * calling thread before the method returns. For the caught failure types, the outcome reaches the
 * listener as a null result instead of as an exception.
 */
package com.velnenor.libxtadditionals.reflection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import java.lang.reflect.Method;

/**
 * Helper class to access StorageStatsManager stuff.
 *
 */
public class StorageStatsHelper extends ReflectionHelper {

    private static final String STORAGE_STATS_MANAGER_QUERY_PACKAGE_STATS = "queryStatsForPackage";
    private static final String STORAGE_STATS_MANAGER_CLASS_NAME =
            "android.app.usage.StorageStatsManager";

    private static final String STORAGE_STATS_CLASS_NAME = "android.app.usage.StorageStats";
    private static final String STORAGE_STATS_GET_DATA_BYTES = "getDataBytes";
    private static final String STORAGE_STATS_GET_CODE_BYTES = "getCodeBytes";
    private static final String STORAGE_STATS_GET_CACHE_BYTES = "getCacheBytes";

    /**
     * Stats are queried for the primary storage volume and the calling process's user only. The
     * listener is called exactly once.
     */
    @SuppressLint("MissingPermission")
    public static void queryStatsForPackage(Context context, ApplicationInfo applicationInfo,
            IPackageStatsObserver listener) {
        // Remains null unless the query returned stats and all three getters were read, so result
        // != null doubles as the success flag given to the listener.
        PackageStats result = null;
        try {
            StorageManager sm = context.getSystemService(StorageManager.class);
            String packageName = applicationInfo.packageName;

            UserHandle userHandle = android.os.Process.myUserHandle();
            // A missing class throws ClassNotFoundException, which is caught below, so the
            // listener gets a failure instead of the caller getting an exception.
            Class<?> storageStatsManagerClass = Class.forName(STORAGE_STATS_MANAGER_CLASS_NAME);
            Class<?> storageStatsClass = Class.forName(STORAGE_STATS_CLASS_NAME);

            Object statsManagerObject =
                    context.getSystemService(storageStatsManagerClass);

            Method queryStatsForPackageMethod = getMethod(storageStatsManagerClass,
                        STORAGE_STATS_MANAGER_QUERY_PACKAGE_STATS,
                        new Class[] { String.class, String.class, UserHandle.class });

            // The (String, String, UserHandle) method is called with the primary volume's UUID
            // string, the package name and the current user.
            Object storageStats = invokeMethod(queryStatsForPackageMethod, statsManagerObject,
                    sm.getPrimaryStorageVolume().getUuid(), packageName, userHandle);
            // When no stats come back, or on any caught exception, the listener is told of a
            // failure.
            if (storageStats != null) {
                // The getters take no arguments, hence the empty parameter arrays; each returns a
                // byte count.
                Method getDataBytesMethod = getMethod(storageStatsClass,
                        STORAGE_STATS_GET_DATA_BYTES, new Class[] {});
                Method getCodeBytesMethod = getMethod(storageStatsClass,
                        STORAGE_STATS_GET_CODE_BYTES, new Class[] {});
                Method getCacheBytesMethod = getMethod(storageStatsClass,
                        STORAGE_STATS_GET_CACHE_BYTES, new Class[] {});

                PackageStats pStats = new PackageStats(packageName);

                // invokeMethod returns Object, and the (long) cast unboxes the Long that the
                // getter returns.
                pStats.cacheSize = (long) invokeMethod(
                        getCacheBytesMethod, storageStats);
                pStats.codeSize = (long) invokeMethod(
                        getCodeBytesMethod, storageStats);
                pStats.dataSize = (long) invokeMethod(
                        getDataBytesMethod, storageStats);

                result = pStats;
            }

        } catch (IllegalArgumentException e) {
            // The exception is only printed, and control falls through to the listener call with a
            // null result.
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // A RemoteException from the listener is caught and printed below.
            listener.onGetStatsCompleted(result, result != null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
