/*
 * Runs a full restore of a backup file through the backup manager without the confirmation screen.
 * doRestore moves the work to the AsyncTask thread pool and reports the outcome on the main
 * thread. restore checks that the device is set up and copies the file to a temporary file in the
 * app's files directory. It then hands a read-write descriptor on that copy, with the passwords,
 * to the backup manager and takes its result from the observer.
 */
package com.velnenor.libxtadditionals.backupmanager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.libxtadditionals.LibFileUtil;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.reflection.BackupManagerHelper;

import java.io.File;
import java.io.IOException;

/**
 * This class takes care of doing a full restore, the partner of Backuper.
 */
public class Restorer {

    /**
     * Restores the full-backup file of the content in the background and reports done or failed
     * to the listener on the main thread.
     */
    public static void doRestore(final Context context, final BackupRestoreParameters parameters,
            final OperationContent content, final LibOperationListener listener) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // The same listener goes to the observer, which forwards the end-of-restore event
                // to onRestoreComplete.
                return restore(context, parameters, new File(content.getFilePath()), listener);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The listener is called here without a null check, so doRestore needs a non-null
                // listener.
                if (success) {
                    listener.onOperationDone(content);
                } else {
                    listener.onOperationFailed(content);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The restore reads a temporary copy, so the stored backup file stays unchanged.
     */
    static boolean restore(Context context, BackupRestoreParameters parameters, File backupFile,
            LibOperationListener listener) {
        // An unprovisioned device fails at once, before any temporary file is made.
        if (!DeviceUtil.deviceIsProvisioned(context)) {
            LibLog.e("Full restore not supported before setup.");
            return false;
        }
        File tempFile = null;
        ParcelFileDescriptor descriptor = null;
        boolean result = false;
        try {
            tempFile = File.createTempFile("temp", null, context.getFilesDir());
            // When the copy fails, no restore is attempted and the result stays false.
            if (LibFileUtil.copyFile(backupFile, tempFile)) {
                descriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_WRITE);
                FullBackupRestoreObserver observer = new FullBackupRestoreObserver(listener);
                BackupManagerHelper.fullRestoreWithoutConfirm(descriptor,
                        parameters.getCurrentPassword(), parameters.getEncryptionPassword(), observer);
                // Only the observer's flag decides the result, so a run without a timeout counts
                // as success.
                result = observer.isSuccess();
            }
        } catch (IllegalArgumentException | SecurityException | IOException e) {
            LibLog.e("Failed to restore data.", e);
        } finally {
            // The descriptor is closed before the temporary copy is deleted. Both steps run
            // whether the restore succeeded or threw.
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    LibLog.e("Failed to close descriptor.", e);
                }
            }
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        return result;
    }
}
