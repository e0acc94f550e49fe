/*
 * Restores one received item's full backup on a background thread. startRestore finds the backup
 * file for the item's content type and runs a RestoreTask on the AsyncTask thread pool. The task
 * restores from a temporary copy of that file through
 * BackupManagerHelper.fullRestoreWithoutConfirm, using the inherited key. It then tells the
 * inherited listener, on the main thread, whether the restore was done, failed or cancelled.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport.backuprestore;

import android.content.Context;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.libxtadditionals.reflection.BackupManagerHelper;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportOperation;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportRequest;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FullRestoreImporter extends ImportOperation {

    public FullRestoreImporter(Context context, String key) {
        super(ImportOperation.OperationType.RESTORE, context, key);
    }

    public void startRestore(ImportRequest item) {
        // The path comes only from the item's content type, so the restore reads whatever backup
        // file sits there when the task runs.
        File file = StorageFileUtils.getRestoreDirectory(context, item.getContentType(true));
        importTask = new RestoreTask(file, item);
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class RestoreTask extends AsyncTask<String, Void, Boolean> {

        File file;
        ImportRequest item;

        RestoreTask(File f, ImportRequest item) {
            file = f;
            this.item = item;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Returning true here sends these types to the listener's onDone without any backup
            // manager call.
            if (item.getContentType(true).isSharable()) {
                TransferLogger.debug("No need to restore, is merged directly to the provider");
                return true;
            }

            // A false result here reaches the listener as onFailed.
            if (!DeviceUtil.deviceIsProvisioned(context)) {
                TransferLogger.error("Full restore is not supported before setup. Doesn't make sense to do a full restore prior to setup.");
                return false;
            }

            ParcelFileDescriptor descriptor = null;
            boolean result = false;
            File deleteFile = null;

            try {
                // Restore from a temporary copy of the backup file
                deleteFile = File.createTempFile("temp", null, context.getFilesDir());
                // deleteFile is assigned before the copy, so the temp file is removed afterwards
                // even if copying or opening throws. It stays null only when the temp file could
                // not be created.
                StorageFileUtils.copyFile(file, deleteFile);
                descriptor = ParcelFileDescriptor.open(deleteFile, ParcelFileDescriptor.MODE_READ_WRITE);
                FullBackupRestoreObserver observer = new FullBackupRestoreObserver();
                try {
                    // The success flag is read from the observer as soon as this call returns. An
                    // IllegalArgumentException leaves result false, and the descriptor is still
                    // closed in the finally block.
                    BackupManagerHelper.fullRestoreWithoutConfirm(descriptor, null, key, observer);
                    result = observer.isSuccess();
                } catch (IllegalArgumentException e) {
                    TransferLogger.error("Failed to restore data.", e);
                }
            } catch (SecurityException e) {
                TransferLogger.error("Failed to restore file, does not have enough permission.", e);
            } catch (FileNotFoundException e) {
                TransferLogger.error("Failed to open file.", e);
            } catch (NoSuchMethodError e) {
                // The restore method is missing on this device
            } catch (IOException e) {
                TransferLogger.error("Failed to create temp file.", e);
            } finally {
                if (descriptor != null) {
                    try {
                        descriptor.close();
                    } catch (IOException e) {
                        TransferLogger.error("Failed to close descriptor.", e);
                    }
                }
            }

            // Deletion runs after the try on every path, including restores that failed or threw.
            if (deleteFile != null) {
                deleteFile.delete();
            }

            return result;
        }

        @Override
        protected void onCancelled(Boolean result) {
            notifyCancelled(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            notifyResult(result);
        }

        /**
         * The base hook runs first. A true result maps to onDone and false to onFailed, and with
         * no listener the outcome is dropped.
         */
        protected void notifyResult(Boolean result) {
            super.onPostExecute(result);

            if (listener != null) {
                if (result) {
                    listener.onDone(type, item);
                } else {
                    listener.onFailed(type, item);
                }
            }
        }

        /**
         * Cancellation reports only the operation type, not the item.
         */
        protected void notifyCancelled(Boolean result) {
            super.onCancelled(result);

            if (listener != null) {
                listener.onCancelled(type);
            }
        }
    }

}
