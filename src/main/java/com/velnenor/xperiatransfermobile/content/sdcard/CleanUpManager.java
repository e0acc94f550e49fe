package com.velnenor.xperiatransfermobile.content.sdcard;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.JSONUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.io.File;
import java.util.ArrayList;

/**
 *
 * A class that handles the calls of cleaning up the created temporary directories. <br>
 * This class is a singleton in order to receive callbacks even if the calling activity or fragment is gone.
 * </br>
 * It holds the information about the current state of cleanup.
 */
public class CleanUpManager {

    /**
     * Created lazily by getInstance and kept for the life of the process, so listeners outlive the
     * activity or fragment that registered them.
     */
    private static CleanUpManager sCleanUpManager;
    private volatile boolean mIsRunning;
    private int mRunningTasks;
    private ArrayList<CleanUpListener> mCleanupListeners = new ArrayList<>();
    private boolean mShouldRemoveSdCardTemp;

    private CleanUpManager() {

    }

    /**
     * Returns an instance of the CleanUpManager.
     * @return CleanUpManager Singleton object
     */
    public static synchronized CleanUpManager getInstance() {
        // The method is synchronized, so concurrent first calls still share a single instance.
        if (sCleanUpManager == null) {
            sCleanUpManager = new CleanUpManager();
        }
        return sCleanUpManager;
    }

    /**
     * Add a CleanUpListener to receive onFinished calls when the removal of the files is done.
     * @param listener Adding the CleanUpListener to the ArrayList
     */
    public void addListener(CleanUpListener listener) {
        // Duplicates are not filtered, so a listener added twice is called twice.
        mCleanupListeners.add(listener);
    }

    /**
     * Wrapper to do all the cleanup work in the background. <br>
     * This method will also delete the sdcard temporary directories if requested.
     *
     * @param context The applications context
     * @param shouldRemoveSdCardTemp Whether the SD card temporary directory needs to be deleted/readable again
     * @param listener A listener where we want to be notify about finished.
     */
    public void startCleanUp(@NonNull Context context, boolean shouldRemoveSdCardTemp, @Nullable CleanUpListener listener) {

        if (listener != null) {
            mCleanupListeners.add(listener);
        }

        // If we don't have a running SD Card transfer or this run addresses the SD card
        if (!isSdCardCleanupRunning() || !mShouldRemoveSdCardTemp && shouldRemoveSdCardTemp) {

            // The running task reads this flag when it reaches the SD card step, not when it is
            // created, so the latest call decides.
            mShouldRemoveSdCardTemp = shouldRemoveSdCardTemp;

            mRunningTasks++;
            mIsRunning = true;
            new CleanUpTask(context).execute();
        }
    }

    /**
     * Wrapper to do all the cleanup work in the background. <br>
     * The sdcard temporary directories are not deleted by this call.
     *
     * @param context The applications context
     */
    public void startCleanUp(Context context) {

        startCleanUp(context, false, null);
    }

    /**
     * True only while a task started with SD card removal is running.
     */
    public boolean isSdCardCleanupRunning() {

        return (mIsRunning && mShouldRemoveSdCardTemp);
    }

    /**
     * Will either notify the listener directly if no cleanup is running or will save the listener so we get a callback if a cleanup is running after the
     * cleanup.
     *
     * @param listener The listener that wants us to inform if we are done
     */
    public void waitForSdCardCleanup(@NonNull CleanUpListener listener) {
        // With no SD card cleanup running, the listener is called at once on the caller's thread.
        if (!isSdCardCleanupRunning()) {
            listener.onFinished();

        } else {
            mCleanupListeners.add(listener);
        }
    }

    /**
     * Method that notifies the listeners when the cleanup is over. <br>
     * The list will be cleared.
     */
    private void cleanupFinished() {

        // Every waiting listener is notified by the last task to finish, whatever that task was
        // started for.
        for (CleanUpListener listener : mCleanupListeners) {
            listener.onFinished();
        }

        //Clearing all current listeners.
        mCleanupListeners = new ArrayList<>();

    }

    /**
     * An interface, a listener, to be notified when the cleanup is done.
     */
    public interface CleanUpListener {

        void onFinished();
    }

    /**
     * An AsyncTask that handles the removal of all the temp dirs in the background.
     */
    class CleanUpTask extends AsyncTask<Void, Void, Void> {

        private Context mContext;

        /**
         * The main constructor for the cleanup. <br>
         * Basically just stores the context for the filesystem access
         */
        CleanUpTask(Context context) {

            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // This is also set when the task is started, so right after execute()
            // isSdCardCleanupRunning already reports the run.
            mIsRunning = true;
            TransferApplication app = (TransferApplication) mContext.getApplicationContext();
            // Receivers are disabled before any file is removed and are not re-enabled here.
            app.disableSmsReceivers();
            FileUtil.clearInternalStorageDirectory(mContext);
            FileUtil.deleteTempDir();

            if (mShouldRemoveSdCardTemp) {
                File manifest = JSONUtil.getJsonSDCardManifestFile(mContext);
                // A null result means there is no file, so the rewrite is skipped.
                if (manifest != null) {
                    FileUtil.rewriteFile(mContext, manifest);
                }

                File encryptionMetaData = JSONUtil.getEncryptionMetaDataFile(mContext);
                if (encryptionMetaData != null) {
                    FileUtil.rewriteFile(mContext, encryptionMetaData);
                }

                XTPreferences.setShouldShowBackupNotificationShown(mContext, true);

                // The manifest and metadata are rewritten before the SD card temporary directory
                // is deleted.
                FileUtil.deleteSdCardTempDir(mContext);
            }

            TransferLog.d("Temp dirs have been deleted");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // This runs on the main thread. The flag is cleared before listeners run, so a
            // listener that checks isSdCardCleanupRunning sees false.
            mRunningTasks--;
            if (mRunningTasks == 0) {
                mIsRunning = false;
                cleanupFinished();
            }
        }
    }

}
