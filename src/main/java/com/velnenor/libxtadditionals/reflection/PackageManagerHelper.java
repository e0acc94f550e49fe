package com.velnenor.libxtadditionals.reflection;

import android.content.pm.IPackageInstallObserver2;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.velnenor.libxtadditionals.LibLog;

import java.lang.reflect.Method;

/**
 * Helper class to access PackageManager stuff.
 */
public class PackageManagerHelper extends ReflectionHelper {

    /**
     * Each int constant below is read from PackageManager by reflection when the class is
     * initialised, not copied in at compile time.
     */
    private static final String INSTALL_PACKAGE = "installPackage";

    /**
     * See {@link android.content.pm.PackageManager#INSTALL_REPLACE_EXISTING}.
     */
    public static final int INSTALL_REPLACE_EXISTING = getInstallReplaceExisting();
    /**
     * Field-name strings are compile-time constants and are inlined. That is why they can be
     * declared after the initializers that use them.
     */
    private static final String FIELD_INSTALL_REPLACE_EXISTING = "INSTALL_REPLACE_EXISTING";

    /**
     * See {@link android.content.pm.PackageManager#INSTALL_SUCCEEDED}.
     */
    public static final int INSTALL_SUCCEEDED = getInstallSucceeded();
    private static final String FIELD_INSTALL_SUCCEEDED = "INSTALL_SUCCEEDED";
    /**
     * See {@link android.content.pm.PackageManager#INSTALL_FAILED_INSUFFICIENT_STORAGE}.
     */
     public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE =
             getInstallFailedInsufficientStorage();
     private static final String FIELD_INSTALL_FAILED_INSUFFICIENT_STORAGE =
             "INSTALL_FAILED_INSUFFICIENT_STORAGE";

     /**
     * See {@link android.content.pm.PackageManager#INSTALL_FAILED_VERSION_DOWNGRADE}.
     */
    public static final String FIELD_INSTALL_FAILED_VERSION_DOWNGRADE =
            "INSTALL_FAILED_VERSION_DOWNGRADE";
    /**
     * If any of these field reads throws, initialising PackageManagerHelper fails and every later
     * use of the class fails too.
     */
    public static final int INSTALL_FAILED_VERSION_DOWNGRADE =
            getInstallFailedVersionDowngrade();

    /**
     * Prevent instantiation
     */
    private PackageManagerHelper() {
        // nothing to do
    }

    /**
     * See {@link android.content.pm.PackageManager#installPackage(Uri, PackageInstallObserver,
     * int, String)}
     * @param pm packageManager
     * @param packageURI in fromat file://
     * @param observer a call back object that will notify on install completion.
     * @param flags Install flags.
     * @param installerPackageName See {@link android.content.pm.PackageManager#installPackage(Uri,
     *          PackageInstallObserver, int, String)}
     */
    public static void installPackage(PackageManager pm, Uri packageURI,
            IPackageInstallObserver2 observer, int flags, String installerPackageName) {
        try {
            // The parameter types must match the platform signature exactly, including the
            // primitive int for flags.
            Method m = getMethod(PackageManager.class, INSTALL_PACKAGE,
                            new Class[] { Uri.class, IPackageInstallObserver2.class,
                            int.class, String.class });
            // The install result arrives through observer. This call only starts the install.
            invokeMethod(m, pm, packageURI, observer, flags, installerPackageName);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing method: " + INSTALL_PACKAGE, e);
            throw e;
        }
    }

    /**
     * See {@link android.content.pm.PackageManager#INSTALL_REPLACE_EXISTING}.
     * @return INSTALL_REPLACE_EXISTING value.
     */
    private static int getInstallReplaceExisting() {
        try {
            // The field value is unboxed from Integer, so a non-Integer value would throw
            // ClassCastException here.
            return (Integer) getField(PackageManager.class, FIELD_INSTALL_REPLACE_EXISTING, null);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing field: " + FIELD_INSTALL_REPLACE_EXISTING, e);
            throw e;
        }
    }

    /**
     * See {@link android.content.pm.PackageManager#INSTALL_FAILED_INSUFFICIENT_STORAGE}.
     * @return INSTALL_FAILED_INSUFFICIENT_STORAGE value.
     */
    private static int getInstallFailedInsufficientStorage() {
        try {
            // This is read once and cached in INSTALL_FAILED_INSUFFICIENT_STORAGE.
            return (Integer) getField(PackageManager.class,
                    FIELD_INSTALL_FAILED_INSUFFICIENT_STORAGE, null);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing field: " + FIELD_INSTALL_FAILED_INSUFFICIENT_STORAGE, e);
            throw e;
        }
    }

    /**
     * See {@link android.content.pm.PackageManager#INSTALL_SUCCEEDED}.
     * @return INSTALL_SUCCEEDED value.
     */
    private static int getInstallSucceeded() {
        try {
            // This is read once and cached in INSTALL_SUCCEEDED.
            return (Integer) getField(PackageManager.class, FIELD_INSTALL_SUCCEEDED, null);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing field: " + FIELD_INSTALL_SUCCEEDED, e);
            throw e;
        }
    }

    /**
     * See {@link android.content.pm.PackageManager#INSTALL_FAILED_VERSION_DOWNGRADE}.
     * @return INSTALL_FAILED_VERSION_DOWNGRADE value.
     */
    private static int getInstallFailedVersionDowngrade() {
        try {
            // This is read once and cached in INSTALL_FAILED_VERSION_DOWNGRADE.
            return (Integer) getField(PackageManager.class,
                    FIELD_INSTALL_FAILED_VERSION_DOWNGRADE, null);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing field: " + FIELD_INSTALL_FAILED_VERSION_DOWNGRADE, e);
            throw e;
        }

    }
}
