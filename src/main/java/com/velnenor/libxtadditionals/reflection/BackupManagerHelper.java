package com.velnenor.libxtadditionals.reflection;

import android.app.backup.IFullBackupRestoreObserver;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.velnenor.libxtadditionals.LibLog;

import java.lang.reflect.Method;

/**
 * Helper class to access BackupManager stuff.
 */
public class BackupManagerHelper extends ReflectionHelper {

    /**
     * The service receiver is looked up through this nested stub class together with the backup
     * service name.
     */
    private static final String BACKUP_MANAGER_INTERFACE_STUB =
            "android.app.backup.IBackupManager$Stub";
    private static final String BACKUP_MANAGER_INTERFACE = "android.app.backup.IBackupManager";

    /**
     * One method name serves three platform signatures. The Class[] given to getMethod picks the
     * overload.
     */
    private static final String BACKUP_MANAGER_FULL_BACKUP = "fullBackupWithoutConfirm";
    private static final String BACKUP_MANAGER_FULL_RESTORE = "fullRestoreWithoutConfirm";

    /**
     * Perform a full system backup of select applications.
     * Initiate a backup operation to the designated output file descriptor,
     * which must be connected to a socket or not referenced for the operation
     * to proceed as intended.
     * This is an asynchronous operation, which will report results to the
     * designated full backup observer (not necessarily all on the same
     * observer callback if more convenient for the backend).
     * <p> The update policy will define which APPs will be included in the back up process.
     * </p>
     * Requires backup permission.
     *
     * @param fd The file to which backup data will be written
     * @param doApks true to back up APK files as well as packages' data,
     *            false if only data will be backed up.
     * @param doObbs true to back up OBB files, false otherwise
     * @param doShared true to back up shared SDCARD storage, false otherwise
     * @param doKeyValue true to back up APK packages with a key/value model,
     *            false if packages will be backed up fully
     * @param history Belongs history
     * @param appUpdatePolicy App Update policy
     * @param packages Application whitelist
     * @param encryptPassword password
     * @param observer a callback object that will be notified as individual packages are begin
     *            being backed up.
     */
    public static void fullBackupWithoutConfirm(ParcelFileDescriptor fd, boolean doApks,
            boolean doObbs, boolean doShared, boolean doKeyValue,
            boolean doCopyApkFile, boolean history, boolean appUpdatePolicy, String[] packages,
            String encryptPassword, String decryptPassword, IFullBackupRestoreObserver observer) {
        // This is the 12-argument form, which isFullBackupWithoutConfirmAvailable checks from
        // LOLLIPOP on. The Class[] order must match the arguments passed to invokeMethod exactly,
        // or the lookup or call fails.
        try {
            Method m = getMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_BACKUP,
                            new Class[] { ParcelFileDescriptor.class, boolean.class,
                                    boolean.class, boolean.class, boolean.class,
                                    boolean.class, boolean.class, boolean.class, String[].class,
                                    String.class, String.class, IFullBackupRestoreObserver.class });
            // Arguments are passed in the same order as the parameter types above. Inserting a
            // flag in one list but not the other shifts every later argument.
            invokeMethod(m, getSystemServiceInstance(BACKUP_MANAGER_INTERFACE_STUB,
                    ContextHelper.BACKUP_SERVICE), fd,
                    doApks, doObbs, doShared, doKeyValue, doCopyApkFile, history, appUpdatePolicy,
                    packages, encryptPassword, decryptPassword, observer);
         } catch (IllegalArgumentException e) {
             // The failure is logged under the method name and rethrown unchanged to the caller.
             LibLog.e("Error accessing method: " + BACKUP_MANAGER_FULL_BACKUP, e);
             throw e;
         }
    }

    /**
     * Perform a full system backup of select applications.
     * Initiate a backup operation to the designated output file descriptor,
     * which must be connected to a socket or not referenced for the operation
     * to proceed as intended.
     * This is an asynchronous operation, which will report results to the
     * designated full backup observer (not necessarily all on the same
     * observer callback if more convenient for the backend).
     * <p>
     * Requires backup permission.
     *
     * @param fd The file to which backup data will be written
     * @param doApks true to back up APK files as well as packages' data,
     *            false if only data will be backed up.
     * @param doObbs true to back up OBB files, false otherwise
     * @param doShared true to back up shared SDCARD storage, false otherwise
     * @param doKeyValue true to back up APK packages with a key/value model,
     *            false if packages will be backed up fully
     * @param packages Application whitelist
     * @param encryptPassword password
     * @param observer a callback object that will be notified as individual packages are begin
     *            being backed up.
     */
    public static void fullBackupWithoutConfirm(ParcelFileDescriptor fd, boolean doApks,
            boolean doObbs, boolean doShared, boolean doKeyValue,
            String[] packages, String encryptPassword, String decryptPassword, IFullBackupRestoreObserver observer) {
        // This is the 9-argument form without doCopyApkFile, the signature checked below
        // JELLY_BEAN_MR2. Calling it on a platform with another signature fails in the lookup.
        try {
            Method m = getMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_BACKUP,
                            new Class[] { ParcelFileDescriptor.class, boolean.class, boolean.class,
                                    boolean.class, boolean.class, String[].class,
                                    String.class, String.class, IFullBackupRestoreObserver.class });
            // The passwords and package list are passed through as given, with no checks here.
            invokeMethod(m, getSystemServiceInstance(BACKUP_MANAGER_INTERFACE_STUB,
                    ContextHelper.BACKUP_SERVICE), fd,
                    doApks, doObbs, doShared, doKeyValue, packages, encryptPassword, decryptPassword, observer);
         } catch (IllegalArgumentException e) {
             LibLog.e("Error accessing method: " + BACKUP_MANAGER_FULL_BACKUP, e);
             throw e;
         }
    }

    /**
     * Perform a full system backup of select applications.
     * Initiate a backup operation to the designated output file descriptor,
     * which must be connected to a socket or not referenced for the operation
     * to proceed as intended.
     * This is an asynchronous operation, which will report results to the
     * designated full backup observer (not necessarily all on the same
     * observer callback if more convenient for the backend).
     * <p>
     * Requires backup permission.
     *
     * @param fd The file to which backup data will be written
     * @param doApks true to back up APK files as well as packages' data,
     *            false if only data will be backed up.
     * @param doObbs true to back up OBB files, false otherwise
     * @param doShared true to back up shared SDCARD storage, false otherwise
     * @param doKeyValue true to back up APK packages with a key/value model,
     *            false if packages will be backed up fully
     * @param packages Application whitelist
     * @param encryptPassword password
     * @param observer a callback object that will be notified as individual packages are begin
     *            being backed up.
     */
    public static void fullBackupWithoutConfirm(ParcelFileDescriptor fd, boolean doApks,
            boolean doObbs, boolean doShared, boolean doKeyValue, boolean doCopyApkFile,
            String[] packages, String encryptPassword, String decryptPassword, IFullBackupRestoreObserver observer) {
        // This is the 10-argument form with doCopyApkFile, the signature checked from
        // JELLY_BEAN_MR2 up to, but not including, LOLLIPOP.
        try {
            Method m = getMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_BACKUP,
                            new Class[] { ParcelFileDescriptor.class, boolean.class, boolean.class,
                                    boolean.class, boolean.class, boolean.class, String[].class,
                                    String.class, String.class, IFullBackupRestoreObserver.class });
            invokeMethod(m, getSystemServiceInstance(BACKUP_MANAGER_INTERFACE_STUB,
                    ContextHelper.BACKUP_SERVICE), fd,
                    doApks, doObbs, doShared, doKeyValue, doCopyApkFile,
                    packages, encryptPassword, decryptPassword, observer);
         } catch (IllegalArgumentException e) {
             LibLog.e("Error accessing method: " + BACKUP_MANAGER_FULL_BACKUP, e);
             throw e;
         }
    }

    /**
     * Restore operation from the designated file descriptor of a dataset
     * previously backed up via a fullBackup() call. The seek position of
     * the file descriptor must be positioned at the beginning of a dataset's
     * backup data.
     * This is an asynchronous operation, with results reported
     * to the observer (not necessarily all on the same callback if more
     * convenient for the backend).
     * Requires backup permission.
     *
     * @param fd The file descriptor from which backup data will be read.
     * @param encryptPassword password
     * @param decryptPassword password
     * @param observer a callback object that will be notified about the restore progress.
     */
    public static void fullRestoreWithoutConfirm(final ParcelFileDescriptor fd,
            final String encryptPassword, final String decryptPassword, IFullBackupRestoreObserver observer) {
        try {
            // The restore signature is the same on all platforms handled here, so there is no
            // version switch.
            Method m = getMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_RESTORE,
                            new Class[] { ParcelFileDescriptor.class, String.class,
                    String.class, IFullBackupRestoreObserver.class });
            invokeMethod(m, getSystemServiceInstance(BACKUP_MANAGER_INTERFACE_STUB,
                    ContextHelper.BACKUP_SERVICE),
                    fd, encryptPassword, decryptPassword, observer);
         } catch (IllegalArgumentException e) {
             LibLog.e("Error accessing method: " + BACKUP_MANAGER_FULL_RESTORE, e);
             throw e;
         }
    }

    /**
     * Tests presence of fullBackupWithoutConfirm method.
     *
     * @return Whether fullBackupWithoutConfirm method is available.
     */
    public static boolean isFullBackupWithoutConfirmAvailable() {
         // Checks run from newest to oldest. Each branch tests exactly the signature of one
         // fullBackupWithoutConfirm overload, so a true result tells the caller which overload to
         // use.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             return hasClassAndMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_BACKUP,
                    new Class[] { ParcelFileDescriptor.class, boolean.class,
                            boolean.class, boolean.class, boolean.class,
                            boolean.class, boolean.class, boolean.class, String[].class,
                            String.class, String.class, IFullBackupRestoreObserver.class });
         } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
             // This matches the overload that takes doCopyApkFile but not history or
             // appUpdatePolicy.
             return hasClassAndMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_BACKUP,
                     new Class[] { ParcelFileDescriptor.class, boolean.class,
                             boolean.class, boolean.class, boolean.class,
                             boolean.class, String[].class,
                             String.class, String.class, IFullBackupRestoreObserver.class });
         } else {
             // This matches the overload with only the four do* flags.
             return hasClassAndMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_BACKUP,
                     new Class[] { ParcelFileDescriptor.class, boolean.class,
                             boolean.class, boolean.class, boolean.class,
                             String[].class,
                             String.class, String.class, IFullBackupRestoreObserver.class });
         }
    }
}
