/*
 * Combines per-type transfer progress into one overall value from 1 to 1000, built on
 * ProgressSimulator, with advance as the override that recomputes it. Types that are pending in
 * the item registry at a non-silent reset are tracked. Each advance sums their sizes, counts
 * started types and reports estimated bytes to the listeners. The current non-music type, which
 * reports no progress of its own, is estimated from elapsed ticks. The published value only rises
 * until the next reset.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ui.custom.ProgressSimulator;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItem;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItemRegistry;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferProgressCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransferProgressTracker extends ProgressSimulator {
    private List<TransferProgressCallback> progressListeners = new ArrayList<>();
    /**
     * Types that were pending at the last non-silent reset; only these feed the size totals.
     */
    private Set<ContentType2> pendingTypes = new HashSet<>();
    /**
     * Ticks since the current content type was set; they drive the time-based estimate.
     */
    private int progressTicks;
    /**
     * Highest progress published since the last reset.
     */
    private int lastProgress;
    private ContentType2 contentType;

    public void addListener(TransferProgressCallback listener) {
        if (progressListeners == null) {
            progressListeners = new ArrayList<>();
        }
        progressListeners.add(listener);
    }

    public void removeListener(TransferProgressCallback listener) {
        progressListeners.remove(listener);
    }

    @Override
    public void reset() {
        reset(false);
    }

    /**
     * A silent reset leaves pendingTypes empty, so series stays 0 and advance yields progress 1.
     */
    public void reset(boolean silent) {
        setProgress(0);
        setDelay(500L);
        lastProgress = 0;
        contentType = null;
        pendingTypes.clear();
        if (!silent) {
            copyListeners();
        }
    }

    public void setContentType(ContentType2 contentType) {
        // This is a reference comparison, so setting the same type again keeps the tick count.
        if (contentType != this.contentType) {
            this.contentType = contentType;
            progressTicks = 0;
        }
    }

    @Override
    protected void advance() {
        long series = 0;
        int startedTypes = 0;
        long doneSizeTotal = 0;
        for (ContentType2 type : pendingTypes) {
            TransferItem item = TransferItemRegistry.getInstance().findItem(type);
            if (item.isRestorable()) {
                long s = item.getUpdateInterval();
                series += s;
                // Started types count as fully done and add 10 each to the result.
                if (item.isStarted()) {
                    startedTypes += 1;
                    doneSizeTotal += s;
                } else {
                    // Progress is taken as a percent of the item's size: 40 with size 2000 gives
                    // 800.
                    long fromProgress = (long) (item.getProgress() * s) / 100L;
                    doneSizeTotal += fromProgress;
                    for (TransferProgressCallback listener : progressListeners) {
                        listener.onBytesTransferred(item.getContentType(), fromProgress);
                    }
                }
            }
        }
        progressTicks++;
        // The current type reports no progress of its own, so estimate it from the elapsed ticks
        if (contentType != null && contentType != ContentType2.MUSIC) {
            TransferItem item = TransferItemRegistry.getInstance().findItem(contentType);
            // Once the type has started, clearing contentType ends the estimate, and the following
            // check then skips it.
            if (item.isStarted()) {
                contentType = null;
            }
            if (!item.isStarted()) {
                double tc = 10;
                if (contentType == ContentType2.PHOTOS || contentType == ContentType2.VIDEO) {
                    tc = 60;
                }
                // Int ticks divided by a double give a fraction: with tc 10 the constant is 20, so
                // v is 0.5 after 20 ticks and 0.75 after 60; photos and video use 120.
                double v = progressTicks / (progressTicks + tc * 1000 / 500);
                long fromProgress = (long) (v * item.getUpdateInterval());
                doneSizeTotal += fromProgress;
                for (TransferProgressCallback listener : progressListeners) {
                    listener.onBytesTransferred(item.getContentType(), fromProgress);
                }
            }
        }
        // This works out to 990 × done / series, at most 990; series 0 gives 0 and avoids division
        // by zero. Example: 500 done of 1000 with two started types gives 495 + 20 = 515.
        int internalProgress = series == 0 ? 0 : (int) (99000L * doneSizeTotal / (100L * series));
        int proposed = startedTypes * 10 + internalProgress;
        int progress = Math.max(1, Math.min(1000, proposed));
        // Lower values are dropped, so published progress never falls before a reset.
        if (progress > lastProgress) {
            lastProgress = progress;
            setProgress(progress);
        }
    }

    private void copyListeners() {
        // Refills pendingTypes with every registry item that is pending; the listener list is
        // untouched.
        for (TransferItem item: TransferItemRegistry.getInstance().getItems()) {
            if (item.isPending()) {
                pendingTypes.add(item.getContentType());
            }
        }
    }
}
