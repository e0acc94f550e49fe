/*
 * Restores one content type from its restore file through a full restore. startRestore picks the
 * file and runs DoRestore on the thread pool. doInBackground copies that file to a temp file in
 * the app's files directory, restores from the copy and deletes it. onPostExecute or onCancelled
 * then reports to the listener. Content merged directly to its provider counts as restored without
 * any work, and nothing is restored before the device is provisioned.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport.backuprestore;

import android.app.backup.IBackupManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.libxtadditionals.reflection.BackupManagerHelper;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ContentOperation;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportContentInformation;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Restore content for a package.
 * Restores the backup file for the given content in an AsyncTask.
 */
public class Restore extends ContentOperation {

    public Restore(Context context, String encryptionPassword) {
        super(Operation.RESTORE, context, encryptionPassword);
    }

    public void startRestore(ImportContentInformation info) {
        File restoreFile = FileUtil.getRestoreFile(mContext, info.getContentType(true));
        mTask = new DoRestore(restoreFile, info);

        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Must be called after startRestore, because mTask is only set there and would otherwise be
     * null. Cancelling with interruption makes onCancelled run instead of onPostExecute.
     */
    public void stopRestore() {
        mTask.cancel(true);
    }

    class DoRestore extends AsyncTask<String, Void, Boolean> {

        File file;
        ImportContentInformation info;

        IBackupManager manager;

        DoRestore(File file, ImportContentInformation info) {
            this.file = file;
            this.info = info;
        }

        protected Boolean doInBackground(String... params) {
            // Returns true early, so the listener still sees success for content that merges
            // directly to its provider.
            if (info.getContentType(true).shouldMergeToProviderIfPossible()) {
                TransferLog.d("No need to restore, is merged directly to the provider");
                return true;
            }
            boolean success = false;
            // Don't do full restore before setup.
            if (!DeviceUtil.deviceIsProvisioned(mContext)) {
                    TransferLog.e("Full restore is not supported"
                        + " before setup."
                        + " Doesn't make sense to do a full restore prior to setup.");
                return false;
            }

            File tmpFile = null;
            ParcelFileDescriptor fd = null;
            try {
                tmpFile = File.createTempFile("temp", null, mContext.getFilesDir());
                // The restore reads from a private copy, so the original restore file is not
                // touched by the restore call.
                FileUtil.copyFile(file, tmpFile);

                fd = ParcelFileDescriptor.open(tmpFile,
                        ParcelFileDescriptor.MODE_READ_WRITE);
                FullBackupRestoreObserver observer = new FullBackupRestoreObserver();
                // The inner try catches IllegalArgumentException from the restore call alone,
                // leaving success false. The outer catches cover temp file creation, copy and open
                // failures.
                try {
                    BackupManagerHelper.fullRestoreWithoutConfirm(fd, null, mEncryptionPassword,
                            observer);
                    success = observer.isSuccess();
                } catch (IllegalArgumentException e) {
                    TransferLog.e("Failed to restore data.", e);
                }
            } catch (SecurityException e) {
                TransferLog.e("Failed to restore file," +
                        " does not have enough permission.", e);
            } catch (FileNotFoundException e) {
                TransferLog.e("Failed to open file.", e);
            } catch (NoSuchMethodError e) {
            } catch (IOException e) {
                TransferLog.e("Failed to create temp file.", e);
            } finally {
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException e) {
                        TransferLog.e("Failed to close descriptor.", e);
                    }
                }
            }

            // The temp copy is removed whether or not the restore succeeded.
            if (tmpFile != null) {
                tmpFile.delete();
            }
            return success;
        }

        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (mListener != null) {
                if (success) {
                    mListener.onOperationDone(mOperation, info);
                } else {
                    mListener.onOperationFailed(mOperation, info);
                }
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            if (mListener != null) {
                mListener.onOperationCanceled(mOperation);
            }
        }
    }

}
