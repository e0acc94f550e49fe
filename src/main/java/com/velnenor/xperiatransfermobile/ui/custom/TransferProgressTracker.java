package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.TransferController;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.TransferQueue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Singleton that holds and syncs the progress information.
 */
public class TransferProgressTracker {

    /**
     * Created lazily without synchronization, so the first getInstance call should come from one
     * thread.
     */
    private static TransferProgressTracker sInstance;

    private SpeedTestTask mSpeedTestTask;
    ImportListener mProgressListener;
    private SpeedTestListener mSpeedTestListener;

    private LinkedList<ContentItem> mPendingItems;

    private long mRestoreEstimate = 0;
    private long mRemainingTime;

    private Handler mHandler;
    private Runnable mUiUpdater;

    /**
     * Splits the 0 to 100 bar. Download fills the first mDownloadPercentRange percent and restore
     * fills the rest. After estimateTransferTimes the two always add up to 100.
     */
    private float mDownloadPercentRange;
    private float mRestorePercentRange;

    private static final int UI_UPDATE_DELAY = 200;
    private static final double ACCURACY_SPEED_FACTOR = 1.5;
    private static final int COMPLETE_GRACE_PERIOD = 3000;
    private static final int LOWER_SPEED_LIMIT = 5;
    private static final int UPPER_SPEED_LIMIT = 25;
    private static final int SPEEDTEST_MAX_NUMBER_OF_FILES = 768;

    /**
     * This is how many percent the UI increments every time it updates.
     */
    protected static final float UI_INCREMENTS_PER_REFRESH = 1.0F;

    private static final long ASSUMED_BYTES_PER_SECOND = 2560000L;

    /**
     * Written by the speed test on a background thread and read elsewhere. It stays 2 until a test
     * measures a value.
     */
    private volatile double mSpeedFactor = 2;

    /**
     * Guards updateUiProgress, which is called directly and also from the main-thread handler.
     */
    private Object mLock = new Object();
    private TransferStatus mRestoreRequest;
    RestoreState mUIProgressState = RestoreState.NOT_STARTED;
    private Set<ContentController.ContentRestoreListener> mRestoreListeners;
    private boolean mSpeedTestDone = false;

    float mUiPercent = 0;
    private long mLastUiUpdate = 0;
    private float mLastUiPercent = 0;
    private TransferController mRestoreCallback;

    public static TransferProgressTracker getInstance() {
        if (sInstance == null) {
            sInstance = new TransferProgressTracker();
        }
        return sInstance;
    }

    private TransferProgressTracker() {
        initHandler();
        mPendingItems = new LinkedList<>();
    }

    public void setProgressListener(ImportListener progressListener) {
        mProgressListener = progressListener;
    }

    public void clearProgressListener() {
        mProgressListener = null;
    }

    /**
     * Estimates the download time and the restore time of the selected items.
     *
     * After calling this method, you may retrieve the computed estimated times using the getters.
     *
     * @param context       The context
     * @param typeCode      The transfer type code
     * @param transferList  A list of all items selected to send
     * @param per_file      If the transfer is per-file
     */
    public void estimateTransferTimes(Context context, int typeCode, List<ContentItem> transferList, boolean per_file) {
        // Only selected, matching items are kept. push adds at the head, so they are in reverse
        // order before TransferQueue processes them.
        mPendingItems.clear();
        for (ContentItem ci : transferList) {
            if (ci.isSelectedAndMatching()) {
                mPendingItems.push(ci);
            }
        }
        TransferQueue tq = new TransferQueue(mPendingItems);

        // The cast requires getItems() to return a LinkedList.
        mPendingItems = (LinkedList<ContentItem>) tq.initAll(context).getItems();

        long sumDownloadMS = 0; // download time in MS
        long sumRestoreMS = 0; // restore time in MS

        // Downloads run one after another, and each restore starts when its download ends. The
        // wait is the latest such end. Example: downloads of 10 s and 20 s with restores of 30 s
        // and 5 s end at 40 s and 35 s. That gives a 40 s total and a 10 s tail after the 30 s of
        // downloads.
        for (ContentItem item : mPendingItems) {

            // how long the download takes
            long downloadMs = item.getSizeTotal() / getTimeForType(typeCode, per_file);

            // how long the restore takes
            long restoreMs = item.estimateWeight(context);

            sumDownloadMS += downloadMs;
            long restoreEndMs = sumDownloadMS + restoreMs;

            // this is what we wait for
            sumRestoreMS = Math.max(sumRestoreMS, restoreEndMs);
        }

        TransferLogger.debug("Estimated time for download: " + sumDownloadMS);
        TransferLogger.debug("Estimated time for download and restore: " + sumRestoreMS);

        // The restore tail beyond the last download, also used as the initial remaining time.
        mRestoreEstimate = sumRestoreMS - sumDownloadMS;
        mRemainingTime = mRestoreEstimate;

        if (mRestoreEstimate > 0) {
            // Example: a 30 s download out of 40 s gives 75 percent to download and 25 percent to
            // restore. The clamp keeps each phase at 1 percent or more.
            mDownloadPercentRange = Math.min(Math.max((float) sumDownloadMS / sumRestoreMS * 100f, 1f), 99f);
        } else {
            // Nothing is left to restore after downloading, so the download takes the whole bar.
            mDownloadPercentRange = 100f;
        }

        mRestorePercentRange = 100f - mDownloadPercentRange;

        TransferLogger.debug("mDownloadPercentRange: " + mDownloadPercentRange);
        TransferLogger.debug("mRestorePercentRange: " + mRestorePercentRange);

        mUIProgressState = RestoreState.RESTORING;
    }

    public void setPendingItems(final Context context, List<ContentItem> pendingItems){
        for (ContentItem item:pendingItems){
            item.estimateWeight(context);
        }
        mPendingItems = new LinkedList<>(pendingItems);
    }

    /**
     * Get the computed {@link TransferProgressTracker#estimateTransferTimes(Context, int, List, boolean)} time.
     * @return The estimated restore time
     */
    public long getRestoreEstimate() {
        return mRestoreEstimate;
    }

    public boolean isProgressComplete() {
        // True when the last update raised the rounded percent or the restore has completed.
        // Always false after cancelling.
        return (Math.round(mUiPercent) > Math.round(mLastUiPercent) ||
                        mUIProgressState == RestoreState.RESTORE_COMPLETED)
                        && mUIProgressState != RestoreState.RESTORE_CANCELLED;
    }

    /**
     * Retrieve the current percentage that the ui should be showing.
     * When calculating the restore percentage, the maximum value is 99 percent.
     *
     * @return The UI percentage.
     */
    public int getUiPercent() {
        int percent = Math.round(mUiPercent);
        // The bar is capped at 99 while restoring or at any value other than 100. It shows 100
        // only outside RESTORING.
        if (mUIProgressState == RestoreState.RESTORING || percent != 100) {
            return Math.min(percent, 99);
        } else {
            return percent;
        }
    }

    public void cancelRestore() {
        mUIProgressState = RestoreState.RESTORE_CANCELLED;
    }

    /**
     * Get the amount of milliseconds remaining of the whole process
     * @return The amount of milliseconds remaining as long. This is a number that is updated
     * as frequently as {@link TransferProgressTracker#UI_UPDATE_DELAY}
     */
    public long getRemainingTime() {
        return mRemainingTime;
    }

    public double getSpeedFactor(){
        return mSpeedFactor;
    }

    /**
     * Keeps updating the UI with the latest state of the current download/restore,
     * and moves the UI percentage up one step at a time to always display as much
     * data as possible.
     */
    public void updateUiProgress() {
        synchronized (mLock) {
            TransferLogger.debug("mUIProgressState: " + mUIProgressState);

            if (mUIProgressState == RestoreState.RESTORE_CANCELLED) {
                mHandler.removeCallbacks(mUiUpdater);
                return;
            }

            // Calls closer together than UI_UPDATE_DELAY are deferred by reposting instead of
            // updating.
            if (System.currentTimeMillis() - mLastUiUpdate < UI_UPDATE_DELAY) {
                mHandler.postDelayed(mUiUpdater, UI_UPDATE_DELAY);
                return;
            }
            mLastUiUpdate = System.currentTimeMillis();
            mLastUiPercent = mUiPercent;

            mHandler.removeCallbacks(mUiUpdater);

            // the longest remaining time among the pending items
            long backlog = 0;
            long target = 100;

            if (mUIProgressState == RestoreState.RESTORING) {
                // The largest getProgressRounded among pending items is used as the remaining
                // restore time.
                for (ContentItem item : mPendingItems) {
                    backlog = Math.max(item.getProgressRounded(), backlog);
                }

                // Example: a 75 percent download range, a 25 percent restore range, a 10 s
                // estimate and 4 s left give 75 + 6/10 × 25 = 90.
                target = mRestoreEstimate > 0
                        ? Math.round(mDownloadPercentRange + (double) (mRestoreEstimate - backlog) / mRestoreEstimate * mRestorePercentRange)
                        : 100;
            }

            if (target > mUiPercent) {
                // increment the percent and schedule another update if the target is not reached yet
                mUiPercent = Math.min(100F, mUiPercent + UI_INCREMENTS_PER_REFRESH);
                if (target > mUiPercent) {
                    mHandler.postDelayed(mUiUpdater, 300);
                }
            }

            mRemainingTime = backlog;

            // When the restore is done or 100% restore progress has been reached
            switch (mUIProgressState) {
                case RESTORE_COMPLETED:
                    // Completion waits until the bar reaches 100. Until then the steps above keep
                    // reposting.
                    if (mUiPercent == 100) {
                        if (mProgressListener != null) {
                            mProgressListener.onRestoreProgressChanged();
                        }
                        // Holds at 100 for COMPLETE_GRACE_PERIOD, then the next run notifies the
                        // restore listeners.
                        mHandler.postDelayed(mUiUpdater, COMPLETE_GRACE_PERIOD);
                        mUIProgressState = RestoreState.RESTORE_DELAYED_ON_100_PERCENT;
                        TransferLogger.debug("Restore completed, UI progress moved to 100%");
                    }
                    break;
                // First run after the grace period. It cancels the transfer controller and reports
                // the restore to each listener, with a null second argument.
                case RESTORE_DELAYED_ON_100_PERCENT:
                    TransferLogger.debug("Delay on 100% completed");
                    if (mRestoreCallback != null){
                        mRestoreCallback.cancel();
                    }
                    if (mRestoreListeners != null) {
                        for (ContentController.ContentRestoreListener listener : mRestoreListeners) {
                            listener.onStateChanged(mRestoreRequest, null);
                        }
                    }
                    break;
                case RESTORING:
                default:
                    break;
            }
        }
    }

    /**
     * Adds the remaining restore time to the given time.
     * @param timeRemainingSoFar    The time to add to
     * @return  The expected total time for the process
     */
    public long estimateTotalTime(long timeRemainingSoFar) {
        // Adds the remaining restore time, capped at the whole restore estimate.
        long remainingRestoreTime = Math.min(getRemainingTime(), mRestoreEstimate);
        return timeRemainingSoFar + remainingRestoreTime;
    }

    /**
     * Maps download progress onto the download part of the bar. Example: 50 percent with a 75
     * percent range gives 37.5, returned as 38. Values above 100 pin to the end of the range.
     */
    public int computeUiPercent(int downloadProgress) {
        if (downloadProgress <= 100) {
            mUiPercent = downloadProgress * mDownloadPercentRange / 100f;
        } else {
            mUiPercent = mDownloadPercentRange;
        }

        return Math.round(mUiPercent);
    }

    public void setRestoreCallback(final TransferController receiver) {
        mRestoreCallback = receiver;
        // Marking the restore completed and updating at once starts the climb to 100.
        mUIProgressState = RestoreState.RESTORE_COMPLETED;
        updateUiProgress();
    }

    /**
     * Sets a list of listeners that should be notified when the restore is complete
     * @param contentRestoreListeners  The listener
     * @param request               The request used to start the restore
     */
    public void setRestoreListeners(final Set<ContentController.ContentRestoreListener> contentRestoreListeners,
                                        final TransferStatus request) {
        mRestoreListeners = contentRestoreListeners;
        mRestoreRequest = request;
        mUIProgressState = RestoreState.RESTORE_COMPLETED;
        updateUiProgress();
    }

    public interface SpeedTestListener {
        void onSpeedTestDone();
    }

    private void initHandler() {
        // We need mHandler to post to the main thread!
        mHandler = new Handler(Looper.getMainLooper());
        mUiUpdater = new ProgressRunnable(this);
    }

    /**
     * The result divides item size in estimateTransferTimes. Type codes 8, 9 and 10 use the
     * measured estimate; all others use ASSUMED_BYTES_PER_SECOND.
     */
    public long getTimeForType(int typeCode, boolean per_file) {
        long time = ASSUMED_BYTES_PER_SECOND;
        switch (typeCode) {
            case XTConstants.TRANSFER_TYPE_XTCLOUD_UPLOAD:
            case XTConstants.TRANSFER_TYPE_XTCLOUD_DOWNLOAD:
                time = ASSUMED_BYTES_PER_SECOND;
                break;
            case XTConstants.TRANSFER_TYPE_SD_CARD:
            case XTConstants.TRANSFER_TYPE_SD_CARD_BACKUP:
            case XTConstants.TRANSFER_TYPE_SD_CARD_RESTORE:
                time = sumTransferTime(per_file);
                break;
            default:
                time = ASSUMED_BYTES_PER_SECOND;
                break;
        }

        return time;
    }

    /**
     * Counts blocks of 10 MB, or 5 MB for per-file items when per_file is set. The average bytes
     * per block is then divided by the speed factor. Example: 50 MB in 10 MB blocks is 5 blocks
     * averaging 10 MB, giving 5 MB with factor 2. With no blocks it falls back to 5 MB.
     */
    private long sumTransferTime(boolean per_file) {
        long sumTransferMS = 0;
        long sumContentLength = 0;
        double DEFAULT_TRANSFER_BLOCKSIZE = 10 * 1024 * 1024;
        double DEFAULT_TRANSFER_BLOCKSIZE_WIFI = 5 * 1024 * 1024;
        for (ContentItem item : mPendingItems) {
            long sizeTotal = item.getSizeTotal();

            double blockSize = item instanceof FileContentItem && per_file
                    ? DEFAULT_TRANSFER_BLOCKSIZE_WIFI : DEFAULT_TRANSFER_BLOCKSIZE;
            // The cast truncates the running total, so an item smaller than a block may add
            // nothing.
            sumTransferMS = (long) (sumTransferMS + sizeTotal / blockSize);
            sumContentLength += sizeTotal;
        }
        if (sumTransferMS > 0) {
            long averageFilesize = sumContentLength / sumTransferMS;
            sumTransferMS = Math.round(averageFilesize / mSpeedFactor);
        } else {
            sumTransferMS = Math.round(DEFAULT_TRANSFER_BLOCKSIZE_WIFI);
        }
        return sumTransferMS;
    }

    /**
     * Starts a speed test in order to estimate a speed factor, which may be used
     * in computing expected transfer speeds.
     *
     * @param context   The context
     */
    public void startSpeedTest(final Context context) {
        // Runs at most once per tracker. Later calls do nothing, even after the test has finished.
        if (mSpeedTestTask == null) {
            mSpeedTestTask = new SpeedTestTask(context);
            mSpeedTestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void setSpeedTestListener(SpeedTestListener listener) {
        boolean done;
        synchronized (this) {
            mSpeedTestListener = listener;
            done = mSpeedTestDone;
        }
        // A listener set after the test finished is called immediately.
        if (done) {
            listener.onSpeedTestDone();
        }
    }

    /**
     * Maps copy time in seconds to a factor from 0.5 to 2.0. Example: 5 s or less gives 0.5, 15 s
     * gives 1.25, 25 s or more gives 2.0. A slower copy gives a larger factor and a smaller rate
     * from sumTransferTime.
     */
    private double toSpeedFactor(final double time) {
        double bounded = Math.min(time, UPPER_SPEED_LIMIT);
        bounded = Math.max(bounded, LOWER_SPEED_LIMIT);
        double rescaledTime = bounded - LOWER_SPEED_LIMIT;

        // scale between a given interval
        double scaled = rescaledTime * ACCURACY_SPEED_FACTOR / (UPPER_SPEED_LIMIT - LOWER_SPEED_LIMIT);
        double offset = 0.5;

        return scaled + offset;
    }

    private class SpeedTestTask extends AsyncTask<Void, String, Void> {

        private long mStartTime;
        private Context mContext;

        protected SpeedTestTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each early return still marks the test done, so waiting listeners are released and
            // the factor keeps its current value.
            if (!StorageUtils.isExternalStorageUsable(mContext)) {
                markSpeedTestDone();
                return null;
            }

            // Check that there is enough space left on the external volume
            if (StorageUtils.getAvailableSpace(mContext) < 3 * 1024 * 1024) {
                markSpeedTestDone();
                return null;
            }

            if (StorageUtils.isLegacyDevice(mContext)) {
                markSpeedTestDone();
                return null;
            }

            String testFileName = "speedtestfile";
            String testFileDst = StorageFileUtils.getAppTempDirectory(mContext) + File.separator + testFileName;
            String testFileSrc = StorageFileUtils.getTempDirectory() + File.separator + testFileName;
            mStartTime = System.currentTimeMillis();
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(testFileSrc,"rw");
                // One 4096-byte file is copied up to SPEEDTEST_MAX_NUMBER_OF_FILES times under
                // numbered names.
                raf.setLength(4096);
                for (int i = 0; i < SPEEDTEST_MAX_NUMBER_OF_FILES; i++) {
                    // Stops after UPPER_SPEED_LIMIT seconds, because any longer time maps to the
                    // same factor.
                    if (elapsedSeconds() > UPPER_SPEED_LIMIT) {
                        break;
                    }
                    StorageFileUtils.copyFileToDocument(mContext, testFileSrc, testFileDst + i);
                }

                double elapsed = elapsedSeconds();
                TransferLogger.debug("Speed test time: " + elapsed);

                mSpeedFactor = toSpeedFactor(elapsed);
                TransferLogger.debug("Speed test mSpeedFactor: " + mSpeedFactor);
            } catch (IOException e) {
                TransferLogger.error("Error creating speed test file: ", e.getMessage());
            } finally {
                // Runs on success and on IOException alike. After an IOException the factor keeps
                // its previous value.
                markSpeedTestDone();
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                StorageFileUtils.deleteRecursively(new File(testFileSrc));

                // Delete all created files
                for (int i = 0; i < SPEEDTEST_MAX_NUMBER_OF_FILES; i++) {
                    String file = testFileDst + i;
                    StorageFileUtils.deleteFileAt(mContext, file);
                }
            }
            return null;
        }

        private double elapsedSeconds() {
            return (System.currentTimeMillis() - mStartTime) / 1000.0;
        }

        /**
         * Runs on the background thread, so the listener is called off the main thread.
         */
        private void markSpeedTestDone() {
            SpeedTestListener listener;
            synchronized (TransferProgressTracker.this) {
                mSpeedTestDone = true;
                listener = mSpeedTestListener;
            }
            if (listener != null) {
                listener.onSpeedTestDone();
            }
        }
    }
}
