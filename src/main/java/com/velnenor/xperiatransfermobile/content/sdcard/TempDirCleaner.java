package com.velnenor.xperiatransfermobile.content.sdcard;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.ManifestJsonWriter;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.util.ArrayList;

/**
 * Removes the temporary transfer data in the background and notifies
 * waiting callbacks once this is done.
 */
public class TempDirCleaner {

    private boolean deleteData;
    /**
     * Volatile because doInBackground writes it on a worker thread while callers read it on
     * theirs.
     */
    private volatile boolean cleaning;
    private int runningTasks;
    /**
     * Single shared instance, so every caller sees the same pending callbacks and cleaning flag.
     */
    private static TempDirCleaner instance;
    private ArrayList<CleanupCallback> pendingCallbacks =
            new ArrayList<CleanupCallback>();

    private TempDirCleaner() {
    }

    /**
     * @return Instance of temp dir cleaner
     */
    public static synchronized TempDirCleaner getInstance() {
        if (instance == null) {
            instance = new TempDirCleaner();
        }
        return instance;
    }

    /**
     * Starts a cleanup of the temporary data, unless a cleanup that also
     * removes old transfer data is already running.
     *
     * @param context the context which is needed to run the cleanup task.
     * @param cleanOldData True if remove all files from old transfer.
     * @param cb The callback to be called once the operation is complete, may be null.
     */
    public void requestCleanup(final Context context, final boolean cleanOldData,
                               CleanupCallback cb) {
        if (cb != null) {
            pendingCallbacks.add(cb);
        }

        // A new task starts unless a cleanup that removes old data is running. A callback added
        // during such a cleanup is notified when that running task finishes.
        if (!isCleanupComplete() || (!deleteData && cleanOldData)) {
            this.deleteData = cleanOldData;
            this.cleaning = true;
            runningTasks++;
            new DeleteTempDirsTask(context).execute();

        }
    }

    /**
     * Start async remove of current temp data.
     *
     * @param context the context which is needed to run the cleanup task.
     */
    public void cleanup(final Context context) {
        // Removes only current temp data, without waiting callbacks.
        requestCleanup(context, false, null);
    }

    /**
     * @return True if a cleanup that also removes old transfer data is running.
     */
    public boolean isCleanupComplete() {
        // True only while a task runs with deleteData set. It is false both before and after a
        // cleanup.
        return cleaning && deleteData;
    }

    /**
     * See {@link CleanupCallback}.
     *
     * @param cb The callback to run when cleanup is complete.
     */
    public void runWhenCleanedUp(final CleanupCallback cb) {
        if (!isCleanupComplete()) {
            // No cleanup of old data is running, so there is nothing to wait for.
            cb.onCleanedUp();
        } else {
            pendingCallbacks.add(cb);
        }
    }

    private void notifyCallbacks() {
        for (CleanupCallback cb : pendingCallbacks) {
            cb.onCleanedUp();
        }
        // The list is replaced after the loop so each callback runs once. Callbacks added later
        // wait for the next task.
        pendingCallbacks = new ArrayList<CleanupCallback>();
    }

    /**
     * Clears the temporary files in the background and, if requested, also
     * the data of an old transfer.
     */
    class DeleteTempDirsTask extends AsyncTask<Void, Void, Void> {

        private Context context;

        /**
         * The constructor that sets the context.
         *
         * @param context The context.
         */
        DeleteTempDirsTask(final Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(final Void... objects) {
            // Also set by requestCleanup before execute(), so isCleanupComplete is already
            // true while the task is pending.
            cleaning = true;
            ((TransferApplication) context.getApplicationContext()).disableSmsReceivers();
            StorageFileUtils.clearInternalFiles(context);
            StorageFileUtils.clearExternalTemp();
            if (deleteData) {
                final File manifest = ManifestJsonWriter.findManifestFile(context);
                if (manifest != null) {
                    // The manifest and encryption metadata are overwritten before
                    // cleanupTempDirectory runs. A missing file is skipped.
                    StorageFileUtils.overwriteWithRandom(context, manifest);
                }
                final File encryptionMetaData = ManifestJsonWriter.findEncryptionMetaDataFile(
                        context);
                if (encryptionMetaData != null) {
                    StorageFileUtils.overwriteWithRandom(context, encryptionMetaData);
                }
                // The backup notification flag is set again once the old transfer data is gone.
                AppPreferences.setShouldShowBackupNotification(context, true);
                StorageFileUtils.cleanupTempDirectory(context);
            }

            TransferLogger.debug("Temp dirs have been deleted");

            return null;
        }

        @Override
        protected void onPostExecute(final Void dummy) {
            // Runs on the main thread. The last task to finish clears the flag before the
            // callbacks run, so they see no cleanup in progress.
            runningTasks--;
            if (runningTasks == 0) {
                TempDirCleaner.this.cleaning = false;
                notifyCallbacks();
            }
        }
    }

    /**
     * To run code once {@link TempDirCleaner} is done cleaning.
     */
    public interface CleanupCallback {

        /**
         * Called once the cleanup is done.
         */
        void onCleanedUp();
    }
}
