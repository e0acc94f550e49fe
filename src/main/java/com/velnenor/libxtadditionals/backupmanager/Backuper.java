/*
 * Writes a full device backup to a file and reports its checksum and size. doBackup first requires
 * a provisioned device. It then opens a truncated temp file in the app's files directory as a
 * ParcelFileDescriptor and passes it to one of three BackupManagerHelper call shapes, picked by
 * platform level. Last, it copies the temp file to the requested output. Failures are logged and
 * returned as null, and once the try block ends the temp file is deleted on every return path.
 */
package com.velnenor.libxtadditionals.backupmanager;

import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.libxtadditionals.LibFileUtil;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.reflection.BackupManagerHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class takes care of doing a full backup.
 */
public class Backuper {

    /**
     * This will perform the backup with the provided parameters and write the result to the output
     * file.
     *
     * @param context    Context with application rights.
     * @param parameters Parameters for the backup.
     * @param outputFile Where to save the backed up file.
     * @param listener   Callback listener for interception of the backup process. Could be null.
     * @return @long[] containing the checksum of the backup and the length of the backed up file
     */
    public static long[] doBackup(Context context, BackupRestoreParameters parameters,
                                  File outputFile, LibOperationListener listener) {
        // Before setup there is nothing worth backing up, so this returns null before any file is
        // created.
        if (!DeviceUtil.deviceIsProvisioned(context)) {
            LibLog.e("Full backup not supported before setup. "
                    + "Doesn't make sense to do a full backup prior to setup.");
            return null;
        }

        File tempFile = null;
        ParcelFileDescriptor tempFilePDF = null;
        // Only failures of the backup call itself set this flag. Failures while creating or
        // opening the file leave it false, but the empty-file check below still turns them into
        // null.
        boolean backupFailed = false;
        try {
            // A null suffix makes createTempFile use ".tmp", so a name looks like "temp123.tmp"
            // inside the private files directory.
            tempFile = File.createTempFile("temp", null, context.getFilesDir());
            // MODE_TRUNCATE ensures that the length check after the try block counts only bytes
            // written by this backup.
            tempFilePDF = ParcelFileDescriptor.open(tempFile,
                    ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE);

            final FullBackupRestoreObserver backupObserver = new FullBackupRestoreObserver(
                    listener);

            // Lollipop and later also pass the widget and compression flags. JB MR2 passes OBBs
            // but not widgets or compression. Older levels pass neither OBBs, widgets nor
            // compression.
            if (DeviceUtil.isAndroidVersionOrLater(Build.VERSION_CODES.LOLLIPOP)) {
                doPostAPI21Backup(parameters, tempFilePDF, backupObserver);
            } else if (DeviceUtil.isAndroidVersionOrLater(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                doJBMR2Backup(parameters, tempFilePDF, backupObserver);
            } else {
                doICSBackup(parameters, tempFilePDF, backupObserver);
            }
        } catch (SecurityException e) {
            LibLog.e("Failed to create backup file, does not have enough permission.", e);
        } catch (FileNotFoundException e) {
            LibLog.e("Failed to open file.", e);
        } catch (RemoteException e) {
            LibLog.e("Failed to backup data.", e);
            backupFailed = true;
        } catch (NoSuchMethodError e) {
            LibLog.e("Backup method not available on this device: " + e);
            backupFailed = true;
        } catch (IOException e) {
            LibLog.e("Failed to create temp file.", e);
        } finally {
            // Closing in finally releases the descriptor whether or not the backup call threw, and
            // it happens before the temp file is read or copied below.
            if (tempFilePDF != null) {
                try {
                    tempFilePDF.close();
                } catch (IOException e) {
                    LibLog.e("Failed to close descriptor.", e);
                }
            }
        }

        // Caught errors above are logged. Null is returned when the backup call failed or the temp
        // file is missing or has no data.
        if (tempFile == null || tempFile.length() == 0 || backupFailed) {
            // tempFile is still null only when createTempFile itself threw, so there is nothing to
            // delete.
            if (tempFile != null) {
                tempFile.delete();
            }
            return null;
        }

        // Copy temporary file (backup) to given output file
        boolean copySuccessful = LibFileUtil.copyFile(tempFile, outputFile);
        // The temp copy is removed whether or not the copy succeeded, so only outputFile keeps the
        // data.
        tempFile.delete();
        if (!copySuccessful) {
            return null;
        }

        // Checksum and length are measured on the copied output, not the temp file. For example, a
        // 2048-byte copy yields {checksum, 2048}.
        long checksum = LibFileUtil.getChecksum(outputFile);
        long length = outputFile.length();
        return new long[]{checksum, length};
    }

    /**
     * This uses the widest helper overload, passing OBB, shared, widget, all-apps, system-app and
     * compression flags along with package names and both passwords.
     */
    private static void doPostAPI21Backup(BackupRestoreParameters params,
                                          ParcelFileDescriptor outputFile,
                                          FullBackupRestoreObserver backupObserver)
            throws RemoteException {
        BackupManagerHelper.fullBackupWithoutConfirm(
                outputFile,
                params.includeApks(),
                params.includeObbs(),
                params.includeShared(),
                params.includeWidgets(),
                params.doAllApps(),
                params.includeSystemApps(),
                params.doCompress(),
                params.getPackageNames(),
                params.getCurrentPassword(),
                params.getEncryptionPassword(),
                backupObserver);
    }

    /**
     * This overload has no widget or compression arguments, so those parameters are ignored at
     * this level.
     */
    private static void doJBMR2Backup(BackupRestoreParameters params,
                                      ParcelFileDescriptor outputFile,
                                      FullBackupRestoreObserver backupObserver)
            throws RemoteException {
        BackupManagerHelper.fullBackupWithoutConfirm(
                outputFile,
                params.includeApks(),
                params.includeObbs(),
                params.includeShared(),
                params.doAllApps(),
                params.includeSystemApps(),
                params.getPackageNames(),
                params.getCurrentPassword(),
                params.getEncryptionPassword(),
                backupObserver);
    }

    /**
     * This overload also lacks the OBB flag, so only APK and shared-storage inclusion are
     * forwarded.
     */
    private static void doICSBackup(BackupRestoreParameters params, ParcelFileDescriptor outputFile,
                                    FullBackupRestoreObserver backupObserver)
            throws RemoteException {
        BackupManagerHelper.fullBackupWithoutConfirm(
                outputFile,
                params.includeApks(),
                params.includeShared(),
                params.doAllApps(),
                params.includeSystemApps(),
                params.getPackageNames(),
                params.getCurrentPassword(),
                params.getEncryptionPassword(),
                backupObserver);
    }

}
