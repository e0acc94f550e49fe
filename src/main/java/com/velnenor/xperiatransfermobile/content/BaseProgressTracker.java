/*
 * Base for progress trackers that turn byte counts into values on a TransferProgress2. A subclass
 * fills startBytes, completedBytes, currentBytes, maxBytes and percent, then calls reportTo.
 * reportTo caps maxBytes at the total, refreshes a smoothed bytes-per-second estimate in
 * sampleIntervalBytes, and writes the totals, the percent and a remaining-time figure. For
 * extraction the raw percent and remaining value are reported; for transfer both pass through the
 * shared TransferProgressTracker first.
 */
package com.velnenor.xperiatransfermobile.content;

import android.content.Context;

import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

import java.util.concurrent.TimeUnit;

public abstract class BaseProgressTracker {

    protected double scale;
    /**
     * Starts as the initial bytes-per-second estimate; updateSample blends measured rates into it
     * and getRemainingBytes divides by it.
     */
    protected long sampleIntervalBytes = 2560000L;
    protected long startBytes;
    protected int percent;
    protected float maxPercent;
    protected long maxBytes;
    protected long completedBytes;
    protected final Context context;
    private long lastSampleTime;
    private long lastSampleBytes;
    protected long currentBytes;
    protected final boolean isExtraction;

    public BaseProgressTracker(Context context, boolean isExtraction) {
        this.context = context;
        this.isExtraction = isExtraction;
    }

    protected ContentObservers.ContentEvent getEventType() {
        return isExtraction ? ContentObservers.ContentEvent.EXTRACTION : ContentObservers.ContentEvent.TRANSFER;
    }

    /**
     * Remaining bytes divided by the current transfer rate estimate.
     */
    protected long getRemainingBytes() {
        // Example: startBytes 100,000,000 with 20,000,000 completed and 5,000,000 current leaves
        // 75,000,000, which at 2,560,000 per second gives 29.
        return (startBytes - completedBytes - currentBytes) / sampleIntervalBytes;
    }

    protected synchronized void reportTo(TransferProgress2 progress) {
        // Caps reported bytes at the total so bytesDone never exceeds totalBytes, and the rate
        // sample below then measures the capped value.
        if (maxBytes > startBytes) {
            maxBytes = startBytes;
        }
        updateSample();
        progress.setTotalBytes(startBytes);
        progress.setBytesDone(maxBytes);
        progress.setProgress(maxPercent);
        TransferProgressTracker tracker = TransferProgressTracker.getInstance();
        progress.setCount(isExtraction ? percent : tracker.computeUiPercent(percent));
        progress.setElapsed(isExtraction ? getRemainingBytes() : tracker.estimateTotalTime(getRemainingBytes()));
    }

    private void updateSample() {
        if (AppPreferences.isSamplingDisabled(context)) {
            return;
        }

        long currentTime = System.nanoTime();
        // The first call only records a start time, since a rate needs two time points.
        if (lastSampleTime == 0) {
            lastSampleTime = currentTime;
            return;
        }

        // Samples only after more than five seconds; a window over 5,000 ms also keeps the
        // millisecond divisor above zero.
        if (currentTime > lastSampleTime + TimeUnit.SECONDS.toNanos(5)) {
            long sampleSize = maxBytes - lastSampleBytes;
            long rate = sampleSize * 1000 / TimeUnit.NANOSECONDS.toMillis(currentTime - lastSampleTime);
            // A window with no progress leaves the estimate unchanged. Example: an estimate of
            // 2,560,000 and a measured 5,000,000 give about 2,682,000.
            if (rate > 0) {
                sampleIntervalBytes = (long) (.95f * sampleIntervalBytes + .05f * rate);
            }
            lastSampleTime = currentTime;
            lastSampleBytes = maxBytes;
        }
    }

}
