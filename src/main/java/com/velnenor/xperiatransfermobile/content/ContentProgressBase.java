/*
 * Holds the shared progress state and fills ContentProgressResult objects for sender and receiver
 * progress trackers. A subclass updates the byte counters and calls saveProgressResult, which caps
 * the transferred total, refreshes the smoothed transfer speed and writes totals, progress and
 * seconds left. On the receiving side, RestoreProgressManager adjusts the progress and remaining
 * time to include restore.
 */
package com.velnenor.xperiatransfermobile.content;

import android.content.Context;

import com.velnenor.xperiatransfermobile.ui.custom.RestoreProgressManager;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

public abstract class ContentProgressBase {

    /**
     * Weight given to each new speed sample in the moving average.
     */
    public static final float SMOOTHING_FACTOR = 0.05f;
    public static final long TRANSFER_SPEED_UPDATE_FREQUENCY = 5;
    /**
     * Initial speed of 1024 * 2500 = 2,560,000 per second, in the same byte units as the sizes,
     * used until the first sample.
     */
    public static final long ESTIMATED_TRANSFER_SPEED = 1024 * 2500;
    /**
     * Nanoseconds in one second, matching System.nanoTime.
     */
    public static final long ONE_SECOND = 1_000_000_000;

    protected final Context mContext;

    protected final boolean mIsSender;

    protected long mTotalTransferred;

    protected int mTotalProgress;

    protected long mTotalTransferSize;

    protected double mCurrentContentCompressionRatio;

    protected long mTotalProcessedSize;

    protected long mTransferSpeed = ESTIMATED_TRANSFER_SPEED;

    protected float mContentProgress;

    protected long mContentProcessedSize;

    private long mTotalTransferredSizeAtSpeedUpdate;

    private long mTransferSpeedUpdatedTime;

    public ContentProgressBase(Context context, boolean isSender) {
        mContext = context;
        mIsSender = isSender;
    }

    protected ContentDatabase.ObserverType getObserverType() {
        return mIsSender ? ContentDatabase.ObserverType.EXTRACTION : ContentDatabase.ObserverType.TRANSFER;
    }

    protected long getSecondsLeft() {
        // Integer division; for example, 25,600,000 bytes left at 2,560,000 per second gives 10.
        return (mTotalTransferSize - mTotalProcessedSize - mContentProcessedSize) / mTransferSpeed;
    }

    protected synchronized void saveProgressResult(ContentProgressResult result) {
        // Keeps the reported total within the expected size even if more bytes were counted.
        if(mTotalTransferred > mTotalTransferSize) {
            mTotalTransferred = mTotalTransferSize;
        }

        updateTransferSpeedIfNeeded();

        result.setTotalTransferSize(mTotalTransferSize);
        result.setTotalTransferred(mTotalTransferred);
        result.setContentProgress(mContentProgress);

        RestoreProgressManager rpm = RestoreProgressManager.getInstance();
        result.setTotalProgress(mIsSender ? mTotalProgress : rpm.getDownloadProgress(mTotalProgress));
        // The sender reports its own figures, while the receiver passes them through
        // RestoreProgressManager so restore time is included.
        result.setSecondsLeft(mIsSender ? getSecondsLeft() : rpm.getRemainingTimeIncludingRestore(getSecondsLeft()));
    }

    /**
     * Skipped for SD card transfers. The first call only records the time. After that, the speed
     * is sampled about every 5 s, dividing by the time that has actually passed.
     */
    private void updateTransferSpeedIfNeeded() {
        if (XTPreferences.isSdCardTransfer(mContext)) {
            return;
        }
        long currentTimeNs = System.nanoTime();
        if (mTransferSpeedUpdatedTime == 0) {
            mTransferSpeedUpdatedTime = currentTimeNs;
            return;
        }
        if (currentTimeNs > (mTransferSpeedUpdatedTime + (ONE_SECOND * TRANSFER_SPEED_UPDATE_FREQUENCY))) {
            // Bytes since the last sample, scaled to one second by the elapsed nanoseconds.
            long newTransferSpeed = (long) ((mTotalTransferred - mTotalTransferredSizeAtSpeedUpdate) * (double) ONE_SECOND
                    / (currentTimeNs - mTransferSpeedUpdatedTime));
            // A sample of zero or less leaves the speed unchanged; otherwise, for example, an old
            // speed of 2,560,000 and a sample of 4,560,000 give 2,660,000.
            if (newTransferSpeed > 0) {
                mTransferSpeed = (long) ((SMOOTHING_FACTOR * (float)newTransferSpeed)
                        + (1 - SMOOTHING_FACTOR) * mTransferSpeed );
            }
            // The time and byte marks move forward together, so the next sample covers only new
            // bytes.
            mTransferSpeedUpdatedTime = currentTimeNs;
            mTotalTransferredSizeAtSpeedUpdate = mTotalTransferred;
        }
    }

    public abstract void updateProgressResult(ContentProgressResult result);
}
