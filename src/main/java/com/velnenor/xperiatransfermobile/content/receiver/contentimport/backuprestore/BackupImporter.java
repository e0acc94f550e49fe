/*
 * Runs a full Android backup of the single package mapped to an import request's content type,
 * writing it to a temp file in the app's files directory and then copying it into that type's
 * backup directory. startBackup resolves the package and target directory and starts a BackupTask
 * on the thread pool. The task skips the work for sharable types and for unprovisioned devices.
 * Otherwise it calls the full-backup helper with a FullBackupRestoreObserver and reports through
 * the inherited listener: onDone with a FileSet of the directory, or onFailed.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport.backuprestore;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.libxtadditionals.reflection.BackupManagerHelper;
import com.velnenor.xperiatransfermobile.content.extraction.FileSet;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportOperation;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportRequest;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.ContentTypeMapper;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * BackupImporter saves all content to the file storage.
 */
public class BackupImporter extends ImportOperation{

    /**
     * The import metadata goes to the superclass and is also kept in key, which is passed as the
     * key argument of every full-backup call.
     */
    public BackupImporter(Context context, String importMetadata) {
        super(OperationType.BACKUP, context, importMetadata);
        this.key = importMetadata;
    }

    /**
     * The package depends on both the content type and whether the transfer type is iPhone.
     * Running on THREAD_POOL_EXECUTOR lets several backup tasks run in parallel instead of
     * queueing on AsyncTask's serial executor.
     */
    public void startBackup(ImportRequest item) {
        String packageName = ContentTypeMapper.getBackupPackage(item.getContentType(true), AppPreferences.isTransferTypeIphone(context));
        File file = StorageFileUtils.getBackupDirectory(context, item.getContentType(true));
        TransferLogger.info("startBackup for " + item.getContentType(true) + ", file=" + file);
        TransferLogger.debug("packageName=" + packageName);
        importTask = new BackupTask(item, file, packageName);
        importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Holds the request, the destination backup directory and the package name. doInBackground
     * returns the success flag, and onPostExecute hands it to the listener on the main thread.
     */
    private class BackupTask extends AsyncTask<String, Void, Boolean> {
        ImportRequest item;
        File file;
        String packageName;

        private BackupTask(ImportRequest item, File file, String packageName) {
            this.item = item;
            this.file = file;
            this.packageName = packageName;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = true;
            File tempFile = null;
            ParcelFileDescriptor descriptor = null;

            // Sharable types return true without writing anything, so onBackupFinished still
            // reports onDone with a FileSet of the backup directory.
            if (item.getContentType(true).isSharable()) {
                TransferLogger.debug(item.getContentType(true).name() + " is merged directly to provider, return");
                return true;
            }

            // On a device that is not yet provisioned the task returns false before any file is
            // created, so the listener gets onFailed.
            if (!DeviceUtil.deviceIsProvisioned(context)) {
                TransferLogger.error("Full backup not supported before setup. Doesn't make sense to do a full backup prior to setup.");
                return false;
            }

            try {
                // The backup is written to a temp file first, and only that file is copied to the
                // final location.
                tempFile = File.createTempFile("temp", null, context.getFilesDir());
                // TRUNCATE together with CREATE makes sure the file starts empty even if a file
                // with that name already exists.
                descriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                // The observer starts out successful and only a timeout callback clears its flag,
                // so success reflects timeouts alone, not other backup errors.
                FullBackupRestoreObserver observer = new FullBackupRestoreObserver();
                String[] packages = {packageName};
                // The KitKat and older overload takes five boolean flags and the later one takes
                // seven. If the wrong signature is found at runtime, the NoSuchMethodError handler
                // below catches it.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    BackupManagerHelper.fullBackupWithoutConfirm(descriptor,
                            false,
                            false,
                            false,
                            false,
                            false,
                            packages,
                            null,
                            key,
                            observer);
                    success = observer.isSuccess();
                } else {
                    BackupManagerHelper.fullBackupWithoutConfirm(descriptor,
                            false,
                            false,
                            false,
                            false,
                            false,
                            false,
                            false,
                            packages,
                            null,
                            key,
                            observer);
                    success = observer.isSuccess();
                }
            } catch (SecurityException e) {
                success = false;
                TransferLogger.error("Failed to create backup file, does not have enough permission.", e);
            } catch (FileNotFoundException e) {
                success = false;
                TransferLogger.error("Failed to open file.", e);
            } catch (IllegalArgumentException e) {
                success = false;
                TransferLogger.error("Failed to backup data.", e);
            } catch (NoSuchMethodError e) {
                // The fullBackup method signature changed between KitKat and L
                success = false;
            } catch (IOException e) {
                success = false;
                TransferLogger.error("Failed to create temp file.", e);
            } finally {
                // The descriptor is closed before the temp file is copied, whether or not the
                // backup call threw.
                if (descriptor != null) {
                    try {
                        descriptor.close();
                    } catch (IOException e) {
                        TransferLogger.error("Failed to close descriptor.", e);
                    }
                }
            }

            // The copy also runs after a failed backup, but success is already false then, so the
            // listener still gets onFailed. A copy error also clears success. The temp file is
            // deleted in both cases, and the result of delete is ignored.
            if (tempFile != null) {
                try {
                    StorageFileUtils.copyFile(tempFile, file);
                } catch (IOException e) {
                    success = false;
                }
                tempFile.delete();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onBackupFinished(success);
        }

        /**
         * With no listener the result is dropped. On success the request's detail becomes a
         * FileSet over the backup directory, and it takes its key from the content stats, so
         * item.getContent() must be non-null on that path.
         */
        protected void onBackupFinished(Boolean success) {
            super.onPostExecute(success);
            if (listener != null) {
                if (success) {
                    item.setDetail(new FileSet(file));
                    item.getDetail().setKey(item.getContent().getStats().getKey());
                    listener.onDone(type, item);
                } else {
                    listener.onFailed(type, item);
                }
            }
        }
    }
}
