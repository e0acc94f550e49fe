package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.State;
import com.velnenor.xperiatransfermobile.content.TransferControllerListener;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.util.ContentInformationSorter;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This is a class which is used to estimate the progress on the receiver side. It creates a time
 * estimation for each type of data to restore and displays progress to the user. The progress is
 * split in 2 parts:
 * - download time is a full range progress on its own
 * - estimated restore time is another range which is added to the download time. These two ranges
 * cannot exceed 100 percent
 * 
 */
public class RestoreProgressManager {

    /**
     * A single instance holds progress state for the whole process, so the speed test started by
     * measureDeviceSpeed runs at most once.
     */
    private static RestoreProgressManager sRestoreProgressManager;

    private long mEstimatedRestoreTime = 0;

    private long mCurrentRestoreTime;

    /**
     * UI percent from 0 to 100. It is a float so that the mapped download progress keeps its
     * fraction, for example 42.5.
     */
    float mCurrentPercent = 0;

    /**
     * Together with mRestorePercentRange this always sums to 100.
     */
    private float mDownloadPercentRange;

    private float mRestorePercentRange;

    private long mLastUpdate = 0;

    private Handler mMainHandler;

    private Runnable mProgressRunnable;

    private float mPreviousRetrievedPercent = 0;

    private SpeedTestListener mSpeedTestListener;

    private boolean mSpeedTestDone = false;

    ImportListener mImportListener;

    private TransferControllerListener mControllerListener;

    /**
     * Serializes updateRemainingRestoreTime between the main-thread runnable and the public
     * callers.
     */
    private Object mLockObject = new Object();

    UIProgressState mUIProgressState = UIProgressState.NOT_STARTED;

    private Set<ContentController.StateListener> mStateListeners;

    private State mState;

    // Contains the ContentInformation used for the progress estimation
    private LinkedList<ContentInformation> mContentInfoList = new LinkedList<ContentInformation>();

    /**
     * Written by the speed test's worker thread and read elsewhere, hence volatile. It stays at
     * 2.0, which is the slowest assumption, until a measurement succeeds.
     */
    private volatile double mSpeedFactor = 2.0;

    private SystemSpeedTask mSystemSpeedTask;

    private RestoreProgressManager() {
        initProgressHandler();
    }

    /**
     * Lazily created. The constructor binds the handler to the main looper whatever thread calls
     * this first.
     */
    public static RestoreProgressManager getInstance() {
        if (sRestoreProgressManager == null) {
            sRestoreProgressManager = new RestoreProgressManager();
        }
        return sRestoreProgressManager;
    }

    /**
     * Set the import listener to be notified when restore progress was incremented. Once the restore
     * is finished, it will notify that also about the event.
     * @param importListener the listener
     */
    public void setListener(ImportListener importListener) {
        this.mImportListener = importListener;
    }

    /**
     * Remove the listener set previously with {@link #setListener(ImportListener)}
     */
    public void removeListener() {
        this.mImportListener = null;
    }

    /**
     * Init the restore estimation based on the transfer preferences and number of items which need
     * to be downloaded.
     *
     * @param context the context
     * @param transportMechanism the transport mechanism of the current transfer
     * @param contentInformationList list of content information for the current transfer
     * @param retrieveThumbnail true if thumbnails will be retrieved, false otherwise
     */
    public void initEstimation(Context context, int transportMechanism,
            List<ContentInformation> contentInformationList, boolean retrieveThumbnail) {
        mContentInfoList.clear();
        for (ContentInformation ci : contentInformationList) {
            if (ci.isSelectedAndTransferable()) {
                // Insertion order does not matter because the list is re-sorted right after.
                mContentInfoList.push(ci);
            }
        }
        ContentInformationSorter sorter = new ContentInformationSorter(mContentInfoList);
        // getList() must return a LinkedList, otherwise this cast throws ClassCastException.
        mContentInfoList = (LinkedList<ContentInformation>) sorter
                .sortContentByRestoreTime(context).getList();
        long timeEstimateForDownload = 0;
        long timeEstimateForAllTransfers = 0;
        for (ContentInformation ci : mContentInfoList) {
            // Integer division, so content smaller than one second's worth of bytes adds 0.
            // mContentInfoList must already be filtered here, because getSDCardTransferSpeed reads
            // it.
            long contentDownloadEstimate = ci.getTotalFileSize() / getTransferSpeed(
                    transportMechanism, retrieveThumbnail);
            long contentRestoreTime = ci.calculateEstimatedRestoreTime(context);
            timeEstimateForDownload += contentDownloadEstimate;
            // We take the max estimated restore time from the current sum or add the download + restore
            // time estimate
            timeEstimateForAllTransfers = Math.max(timeEstimateForAllTransfers,
                    timeEstimateForDownload + contentRestoreTime);
        }
        TransferLog.d("Estimated time for download: " + timeEstimateForDownload);
        TransferLog.d("Estimated time for download and restore: " + timeEstimateForAllTransfers);
        mEstimatedRestoreTime = timeEstimateForAllTransfers - timeEstimateForDownload;
        mCurrentRestoreTime = mEstimatedRestoreTime;
        if (mEstimatedRestoreTime > 0) {
            float downloadPercentageOfOverallTime =
                    (float) timeEstimateForDownload / timeEstimateForAllTransfers * 100;
            // Make sure the download does not go higher than 99 or lower than 1
            mDownloadPercentRange =
                    Math.min(Math.max(downloadPercentageOfOverallTime, 1), 99);
        } else {
            // If there is no estimated restore time, the progress will solely depend on the download
            // speed
            mDownloadPercentRange = 100;
        }
        mRestorePercentRange = 100 - mDownloadPercentRange;
        TransferLog.d("mDownloadPercentRange: " + mDownloadPercentRange);
        TransferLog.d("mRestorePercentRange: " + mRestorePercentRange);
        mUIProgressState = UIProgressState.RESTORING;
    }

    /**
     * Set the estimations to restore to this class. This calculates the estimated restore time of
     * each content and keeps the content list.
     *
     * @param context the context
     * @param contentInformationList the content information list
     */
    public void setEstimations(Context context, List<ContentInformation> contentInformationList) {
        for (ContentInformation ci : contentInformationList) {
            ci.calculateEstimatedRestoreTime(context);
        }
        // The caller's list is copied unfiltered, and the percent ranges are left unchanged.
        mContentInfoList = new LinkedList<ContentInformation>(contentInformationList);
    }

    /**
     * Get the estimated restore time. This is only valid after
     * {@link #initEstimation(Context, int, List, boolean)} was called
     * @return the estimated restore time
     */
    public long getEstimatedRestoreTime() {
        return mEstimatedRestoreTime;
    }

    /**
     * Only return true if the UI percent has changed or the progress state has changed to RESTORE_COMPLETED
     * and the state is not RESTORE_CANCELLED
     *
     * @return true if the view should be updated
     */
    public boolean shouldUpdateView() {
        // Rounded values are compared, so a move from 41.2 to 41.4 does not trigger a redraw.
        return (Math.round(mCurrentPercent) > Math.round(mPreviousRetrievedPercent)
                || mUIProgressState == UIProgressState.RESTORE_COMPLETED)
                && mUIProgressState != UIProgressState.RESTORE_CANCELLED;
    }

    /**
     * Return the current progress of the restore
     * @return the current rounded progress in percent
     */
    public int getCurrentProgress() {
        int currentProgress = Math.round(mCurrentPercent);
        // While RESTORING the result is capped at 99, so 99.6 shows as 99. A value of 100 is shown
        // only after completion.
        if (mUIProgressState != UIProgressState.RESTORING && currentProgress == 100) {
            return currentProgress;
        } else {
            return Math.min(currentProgress, 99);
        }
    }

    public void cancelRestoreProgress() {
        mUIProgressState = UIProgressState.RESTORE_CANCELLED;
    }

    /**
     * Returns the current remaining restore time
     * @return the current remaining restore time
     */
    public long getCurrentRemainingRestoreTime() {
        return mCurrentRestoreTime;
    }

    public double getSpeedFactor() {
        return mSpeedFactor;
    }

    /**
     * Update the estimated time to restore the content and move the UI progress one percent at a
     * time towards the progress computed from the download range and the remaining restore time.
     */
    public void updateRemainingRestoreTime() {
        synchronized (mLockObject) {
            TransferLog.d("mUIProgressState: " + mUIProgressState);
            if (mUIProgressState == UIProgressState.RESTORE_CANCELLED) {
                mMainHandler.removeCallbacks(mProgressRunnable);
                return;
            }
            // This handles the case where import listener calls onImportProgress() faster than 200 ms.
            if (System.currentTimeMillis() - mLastUpdate < 200) {
                mMainHandler.postDelayed(mProgressRunnable, 200);
                return;
            }
            mLastUpdate = System.currentTimeMillis();
            // The previous value is saved before stepping, so shouldUpdateView sees the step.
            mPreviousRetrievedPercent = mCurrentPercent;
            // Pending ticks are dropped so that only one tick chain runs at a time.
            mMainHandler.removeCallbacks(mProgressRunnable);
            long totalEstimatedRestoreTime = 0;
            long contentRestoreRemainingTime = 0;
            long percentProgressOnRestore =
                    100; //We need some sensible data for case when the UI progress is completed
            if (mUIProgressState == UIProgressState.RESTORING) {
                for (ContentInformation ci : mContentInfoList) {
                    // The slowest content sets the remaining time, which matches the max used in
                    // initEstimation.
                    contentRestoreRemainingTime = Math.max(ci.getRemainingRestoreTime(), contentRestoreRemainingTime);
                }
                // Example: download range 80, restore range 20, estimate 50 and remaining 25 give
                // 80 + 25 / 50 × 20 = 90. When remaining equals the estimate, the result is the
                // download range.
                percentProgressOnRestore = Math.round(mDownloadPercentRange + ((double) (mEstimatedRestoreTime - contentRestoreRemainingTime)
                        / mEstimatedRestoreTime) * mRestorePercentRange);
                totalEstimatedRestoreTime = contentRestoreRemainingTime;
            }

            // The UI advances by at most one percent per call. It lags the computed target rather
            // than jumping to it.
            if (percentProgressOnRestore > mCurrentPercent) {
                // Increase current percent by 1
                mCurrentPercent = Math.min(mCurrentPercent + 1, 100);
                // We check again to see if we need to keep incrementing the percent. It's needed because there are
                // cases when the next processed item restores in more than 200 ms. We don't want to push the
                // calculation of the progress based on that so we smooth incrementing the percent.
                // The incoming speed is irrelevant for the UI, we'd like to serve continuous and steady progress.
                if (percentProgressOnRestore > mCurrentPercent) {
                    mMainHandler.postDelayed(mProgressRunnable, 300);
                }
            }

            // Outside RESTORING the remaining time is reported as 0.
            mCurrentRestoreTime = totalEstimatedRestoreTime;
            switch (mUIProgressState) {
                case RESTORE_COMPLETED:
                    // After getDownloadProgress the value can be fractional, such as 85.7. The
                    // min() in the step still lands exactly on 100, for example with min(100.7,
                    // 100).
                    if (mCurrentPercent == 100) {
                        if (mImportListener != null) {
                            mImportListener.onRestoreProgressChanged();
                        }
                        // Holds at 100 for 3 s. The next tick then runs the completion callbacks
                        // below.
                        mMainHandler.postDelayed(mProgressRunnable, 3000);
                        mUIProgressState = UIProgressState.RESTORE_DELAYED_ON_100_PERCENT;
                        TransferLog.d("Restore completed, UI progress moved to 100%");
                    }
                    break;
                // No further tick is posted from this state because the target is not above 100.
                case RESTORE_DELAYED_ON_100_PERCENT:
                    TransferLog.d("Delay on 100% completed");
                    if (mControllerListener != null) {
                        mControllerListener.onAllTransfersComplete();
                    }
                    if (mStateListeners != null) {
                        for (ContentController.StateListener listener : mStateListeners) {
                            listener.onStateChanged(mState, null);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Add the remaining restore time, limited to the estimated restore time, to the given time.
     *
     * @param remainingTime the remaining time without restore
     * @return the remaining time including restore
     */
    public long getRemainingTimeIncludingRestore(long remainingTime) {
        // The restore part never exceeds the initial estimate.
        return remainingTime + Math.min(getCurrentRemainingRestoreTime(), mEstimatedRestoreTime);
    }

    /**
     * Build the download progress as a relative and rounded progress.
     * This is a range from 0 to mDownloadPercentRange. e.g if the mDownloadPercentRange is 50%, this
     * means that when completed, the actual download progress is 50 %
     *
     * @param progress - the current download progress in percent
     * @return the download progress in percent used internally to get total progress in percent
     */
    public int getDownloadProgress(int progress) {
        // Maps 0 to 100 onto 0 to mDownloadPercentRange. For example, 50 with a range of 80 gives
        // 40. This overwrites mCurrentPercent directly, and values above 100 clamp to the range.
        if (progress > 100) {
            mCurrentPercent = mDownloadPercentRange;
        } else {
            mCurrentPercent = progress * mDownloadPercentRange / 100;
        }
        return Math.round(mCurrentPercent);
    }

    /**
     * When all transfers are complete, we delay executing this until we get there with the UI progress
     * meaning both download and restore to be done
     */
    public void delayedOnAllTransfersComplete(TransferControllerListener controllerListener) {
        mControllerListener = controllerListener;
        // The state must be set before the update call so that the call takes the completion path.
        mUIProgressState = UIProgressState.RESTORE_COMPLETED;
        updateRemainingRestoreTime();
    }

    /**
     * When state change occurs, we delay executing this until we get there with the UI progress
     * meaning both download and restore to be done
     */
    public void delayedOnStateChanged(Set<ContentController.StateListener> listeners, State state) {
        mStateListeners = listeners;
        mState = state;
        mUIProgressState = UIProgressState.RESTORE_COMPLETED;
        updateRemainingRestoreTime();
    }

    private void initProgressHandler() {
        // The main looper makes the runnable run on the UI thread regardless of which thread
        // created the manager.
        mMainHandler = new Handler(Looper.getMainLooper());
        mProgressRunnable = new Runnable() {
            @Override
            public void run() {
                // A tick already queued when cancellation happens does nothing.
                if (mUIProgressState == UIProgressState.RESTORE_CANCELLED) {
                    return;
                }
                TransferLog.d("callback increment percent " + mCurrentPercent);
                updateRemainingRestoreTime();
                // Notified after every tick, so the view can poll shouldUpdateView.
                if (mImportListener != null) {
                    mImportListener.onRestoreProgressChanged();
                }
            }
        };
    }

    /**
     * Get the transfer speed based on the transportation mechanism and thumbnaily retrieval option.
     *
     * @param transportMechanism - the transport mechanism
     * @param retrieveMedia - true if media assets are retrieved when available
     * @return - the expected transfer speed in bytes/sec
     */
    public long getTransferSpeed(int transportMechanism, boolean retrieveMedia) {
        long transferSpeed;
        // Every unlisted mechanism falls back to the same rate as 5 and 6. The result is used as a
        // divisor in initEstimation.
        switch (transportMechanism) {
            case XTConstants.TRANSFER_TYPE_XTCLOUD_UPLOAD:
            case XTConstants.TRANSFER_TYPE_XTCLOUD_DOWNLOAD:
                transferSpeed = 2560000;
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD:
            case XTConstants.TRANSFER_TYPE_SD_CARD_BACKUP:
            case XTConstants.TRANSFER_TYPE_SD_CARD_RESTORE:
                // We estimate that writing to sd card media takes 5 MB per second
                // and other types around 10 MB per second
                transferSpeed = getSDCardTransferSpeed(retrieveMedia);
                break;
            default:
                transferSpeed = 2560000;
        }
        return transferSpeed;
    }

    private long getSDCardTransferSpeed(boolean retrieveMedia) {
        long averageSpeed;
        long totalFileSize = 0;
        long estimatedDownloadTime = 0;
        for (ContentInformation ci : mContentInfoList) {
            // We estimate that writing to sd card media takes 5 MB per second
            // and other types around 10 MB per second
            boolean isReceivedMediaContent = ci.getContentType().isMediaContent() && retrieveMedia;
            double sdCardSpeed = isReceivedMediaContent ? 5 * 1024 * 1024d : 10 * 1024 * 1024d;
            // The compound assignment truncates the running sum to a long each time, so items
            // under one second add nothing.
            estimatedDownloadTime += ci.getTotalFileSize() / sdCardSpeed;
            totalFileSize += ci.getTotalFileSize();
        }
        if (estimatedDownloadTime > 0) {
            // The average speed is divided by the measured speed factor
            averageSpeed = Math.round(totalFileSize / estimatedDownloadTime / mSpeedFactor);
        } else {
            // The fallback rate is not scaled by the speed factor.
            averageSpeed = Math.round(5 * 1024 * 1024d);
        }
        return averageSpeed;
    }

    /**
     * The method will start an async task to try and measure how fast the device is. Once the task
     * has finished, it will notify a {@link SpeedTestListener} registered with
     * {@link #waitForSpeedTest(SpeedTestListener)}.
     * @param context the context
     */
    public void measureDeviceSpeed(Context context) {
        // Started only once per instance. Later calls are ignored even after the task has
        // finished.
        if (mSystemSpeedTask == null) {
            mSystemSpeedTask = new SystemSpeedTask(context);
            mSystemSpeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Register a listener to get notified when the speed test has completed
     * @param speedTestListener the listener
     */
    public void waitForSpeedTest(SpeedTestListener speedTestListener) {
        boolean speedTestDone;
        synchronized (this) {
            mSpeedTestListener = speedTestListener;
            speedTestDone = mSpeedTestDone;
        }
        // If the test has already finished, the listener is called immediately on the caller's
        // thread. Otherwise it is called later from the worker thread.
        if (speedTestDone) {
            speedTestListener.onSpeedTestDone();
        }
    }

    private double convertToSpeedFactor(double time) {
        // we want to get speedfactor from 0.5 to 2
        // the measured time is clamped to the interval between 5 and 25 seconds
        double maxFactor = 2;
        double minFactor = 0.5;
        final double minTimePassed = 5;
        final double maxTimePassed = 25;
        // Example: 15 s gives (15 - 5) / 20 = 0.5 and a factor of 1.5 × 0.5 + 0.5 = 1.25. Slower
        // devices get a larger factor and therefore a lower estimated speed.
        time = Math.max(minTimePassed, Math.min(time, maxTimePassed));
        double percentageOfMaxFactor = (time - minTimePassed) / (maxTimePassed - minTimePassed);
        return (maxFactor - minFactor) * percentageOfMaxFactor + minFactor;
    }

    private class SystemSpeedTask extends AsyncTask<Void, Void, Void> {

        private long mStartTime;

        private Context mContext;

        protected SystemSpeedTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // When any condition holds, the test is skipped and the factor stays at 2.0. The 3 MB
            // check equals 768 copies × 4096 bytes.
            if (!StorageUtils.isExternalStorageUsable(mContext)
                    || StorageUtils.getAvailableSpace(mContext) < 3 * 1024 * 1024
                    || StorageUtils.isLegacyDevice(mContext)) {
                onSpeedTestDone();
                return null;
            }
            String sdcardTempfilePrefix =
                    FileUtil.getSdCardTempDir(mContext) + File.separator + "speedtestfile";
            String internalTempFile = FileUtil.getTempDir() + File.separator + "speedtestfile";
            mStartTime = System.currentTimeMillis();
            RandomAccessFile raf = null;
            int fileIndex;
            try {
                raf = new RandomAccessFile(internalTempFile, "rw");
                raf.setLength(4096);
                for (fileIndex = 0; fileIndex < 768; fileIndex++) {
                    // The check runs before each copy, so hitting the limit yields the maximum
                    // factor of 2. Finishing in under 5 s yields 0.5.
                    if (getCurrentTimePassed() > 25) {
                        break;
                    }
                    FileUtil.copyFile(mContext, internalTempFile,
                            sdcardTempfilePrefix + fileIndex);
                }
                double totalTimePassed = getCurrentTimePassed();
                TransferLog.d("Speed test time: " + totalTimePassed);
                mSpeedFactor = convertToSpeedFactor(totalTimePassed);
                TransferLog.d("Speed test mSpeedFactor: " + mSpeedFactor);
            } catch (IOException e) {
                TransferLog.e("Error creating speed test file: ", e.getMessage());
            } finally {
                // Listeners fire even after an IOException, with the factor unchanged, and before
                // the temp files are deleted.
                onSpeedTestDone();
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                FileUtil.deleteFile(new File(internalTempFile));
                // All 768 names are deleted regardless of how many copies were written.
                for (fileIndex = 0; fileIndex < 768; fileIndex++) {
                    FileUtil.deleteFile(mContext, sdcardTempfilePrefix + fileIndex);
                }
            }
            return null;
        }

        private void onSpeedTestDone() {
            SpeedTestListener listener;
            synchronized (RestoreProgressManager.this) {
                mSpeedTestDone = true;
                listener = mSpeedTestListener;
            }
            if (listener != null) {
                listener.onSpeedTestDone();
            }
        }

        private double getCurrentTimePassed() {
            return (System.currentTimeMillis() - mStartTime) / 1000.0;
        }
    }

    public interface SpeedTestListener {

        void onSpeedTestDone();
    }
}
