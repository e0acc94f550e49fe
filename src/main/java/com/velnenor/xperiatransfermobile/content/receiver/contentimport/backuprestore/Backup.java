/*
 * Backs up one content type's app package through a full backup into a temporary file in the app's
 * files directory, then copies the result to the backup file chosen for that content type.
 * startBackup resolves the package name and target file, then runs DoBackup on the thread pool.
 * doInBackground does the blocking work. onPostExecute then runs on the main thread, records the
 * file and IV in the import information, and notifies the listener. Content that merges directly
 * to its provider is reported as a success without any backup.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport.backuprestore;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.libxtadditionals.reflection.BackupManagerHelper;
import com.velnenor.xperiatransfermobile.content.file.FileInformation;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ContentOperation;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportContentInformation;
import com.velnenor.xperiatransfermobile.util.ContentMap;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs a full backup of a single package in an AsyncTask and copies the result
 * to the backup file.
 */
public class Backup extends ContentOperation {

    public Backup(Context context, String encryptionPassword) {
        super(Operation.BACKUP, context, encryptionPassword);
        this.mEncryptionPassword = encryptionPassword;
    }

    public void startBackup(ImportContentInformation info) {
        // The package name depends on whether this is an iOS transfer, a flag read from
        // preferences.
        String packageName = ContentMap.getPackageName(info.getContentType(true),
                XTPreferences.isIOSTransfer(mContext));
        File tempFile = FileUtil.createBackupFile(mContext, info.getContentType(true));
        TransferLog.i("startBackup for " + info.getContentType(true) + ", file=" + tempFile);
        TransferLog.d("packageName=" + packageName);
        mTask = new DoBackup(info,
                tempFile, packageName);
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class DoBackup extends AsyncTask<String, Void, Boolean> {

        private String packageName;
        private File file;
        private ImportContentInformation info;

        private DoBackup(ImportContentInformation info, File file, String packageName) {
            this.info = info;
            this.file = file;
            this.packageName = packageName;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (info.getContentType(true).shouldMergeToProviderIfPossible()) {
                TransferLog.d(info.getContentType(true).name() +
                        " is merged directly to provider, return");
                return true;
            }
            // Don't do full backup before setup.
            if (!DeviceUtil.deviceIsProvisioned(mContext)) {
                    TransferLog.e("Full backup not supported before setup."
                        + " Doesn't make sense to do a full backup prior to setup.");
                return false;
            }

            // Stays false on every caught exception, so the listener is told the operation failed.
            Boolean result = false;
            ParcelFileDescriptor fd = null;
            File tmpFile = null;
            try {
                // The backup is written to a fresh temp file, opened with truncation, and is
                // copied to the target file only afterwards.
                tmpFile = File.createTempFile("temp", null, mContext.getFilesDir());
                fd = ParcelFileDescriptor.open(tmpFile, ParcelFileDescriptor.MODE_READ_WRITE |
                        ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                FullBackupRestoreObserver observer = new FullBackupRestoreObserver();

                String[] pkgs = new String[] { packageName };

                // Above KitKat the helper takes one more boolean flag, so the call to make is
                // chosen by SDK level.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    BackupManagerHelper.fullBackupWithoutConfirm(fd, false, false, false, false,
                            false, false, false, pkgs, null, mEncryptionPassword, observer);
                    result = observer.isSuccess();
                } else {
                    BackupManagerHelper.fullBackupWithoutConfirm(fd, false, false, false, false,
                            false, pkgs, null, mEncryptionPassword, observer);
                    result = observer.isSuccess();
                }
            } catch (SecurityException e) {
                TransferLog.e("Failed to create backup file, does not have enough permission.", e);
            } catch (FileNotFoundException e) {
                TransferLog.e("Failed to open file.", e);
            } catch (IllegalArgumentException e) {
                TransferLog.e("Failed to backup data.", e);
            } catch (NoSuchMethodError e) {
            } catch (IOException e) {
                TransferLog.e("Failed to create temp file.", e);
            } finally {
                // Closing the descriptor in finally releases it on both success and failure,
                // before the copy below reads the temp file.
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException e) {
                        TransferLog.e("Failed to close descriptor.", e);
                    }
                }
            }

            // tmpFile is non-null whenever createTempFile succeeded, so even after a failed backup
            // its content is copied to the target. A copy failure forces the result to false, and
            // the temp file is deleted either way.
            if (tmpFile != null) {
                try {
                    FileUtil.copyFile(tmpFile, file);
                } catch (IOException e) {
                    result = false;
                }
                tmpFile.delete();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Without a listener the result is dropped and the import information is not updated.
            if (mListener != null) {
                if (result) {
                    info.updateBackupInfo(new FileInformation(file));
                    // The backup file's IV is taken from the main content's extraction info.
                    info.getBackupInfo().setIV(info.getMainContentInformation().getExtractionInfo()
                            .getIV());
                    mListener.onOperationDone(mOperation, info);
                } else {
                    mListener.onOperationFailed(mOperation, info);
                }
            }
        }
    }

}
