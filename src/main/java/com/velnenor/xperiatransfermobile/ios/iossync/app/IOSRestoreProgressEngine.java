package com.velnenor.xperiatransfermobile.ios.iossync.app;

import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.ui.custom.FakedProgressEngine;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.IOSContentProgressListener;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.IOSContentTypeList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A progress engine for restoring content.
 *
 */
public class IOSRestoreProgressEngine extends FakedProgressEngine {

    private static final int INTERVAL_MS = 500;

    /**
     * All the content that must be restored.
     */
    private Set<Content> mContentsToRestore;

    /**
     * Keeps track of current content type for which progress is based on percentage. Null if there is none.
     */
    private Content mCurrContentWithFaked;

    /**
     * Number of ticks the faked progress for current content has run.
     */
    private int mCurrTicks;

    /**
     * The previous progress. Used to know if progress must be set again.
     */
    private int mPrevProgress;

    private List<IOSContentProgressListener> mContentProgressListeners;

    /**
     * Constructor.
     */
    public IOSRestoreProgressEngine() {
        super();
        mContentsToRestore = new HashSet<Content>();
        mContentProgressListeners = new ArrayList<IOSContentProgressListener>();
    }

    public void addProgressListener(IOSContentProgressListener listener) {
        if (mContentProgressListeners == null) {
            mContentProgressListeners = new ArrayList<IOSContentProgressListener>();
        }
        mContentProgressListeners.add(listener);
    }

    /**
     * Reset the progress engine.
     */
    @Override
    public void reset() {
        reset(false);
    }

    /**
     * A soft reset leaves the content set empty, so updateProgress finds no total size and reports
     * only the floor value of 1.
     */
    public void reset(boolean soft) {
        setProgress(0);
        setUpdateIterationDuration(INTERVAL_MS);
        mPrevProgress = 0;
        mCurrContentWithFaked = null;

        // Add contents to restore, unless this is a soft reset.
        mContentsToRestore.clear();
        if (!soft) addContentsToRestore();
    }

    /**
     * Set current content for which progress is based on percentage.
     *
     * @param content The new content that is restored.
     */
    public void setCurrentContentWithFakedProgress(Content content) {
        // Ticks restart only when the content changes; setting the same content again keeps its
        // faked progress growing.
        if (content != mCurrContentWithFaked) {
            mCurrContentWithFaked = content;
            mCurrTicks = 0;
        }
    }

    @Override
    protected void updateProgress() {
        long totalSize = 0;
        long totalSizeCompleted = 0;
        int completedContentCount = 0;
        int progress = 0;

        for (Content type : mContentsToRestore) {
            IOSContentInformation content = IOSContentTypeList.getInstance().get(type);
            if (content.isSelectedForTransfer()) {
                long bytesToRestore = content.getBytesToRestore();
                totalSize += bytesToRestore;

                if (content.isRestoreCompleted()) {
                    completedContentCount++;
                    totalSizeCompleted += bytesToRestore;
                } else {
                    // Add partial size to completed size
                    long size = (long)(content.getRestoreProgress() * bytesToRestore)/100;
                    totalSizeCompleted += size;
                    for (IOSContentProgressListener listener : mContentProgressListeners) {
                        listener.onContentProgress(content.getContentType(), size);
                    }
                }
            }
        }

        // Faked progress for the current content, growing with the number of ticks.
        mCurrTicks++;
        // Music never gets faked progress.
        if (mCurrContentWithFaked != null && mCurrContentWithFaked != Content.MUSIC) {
            IOSContentInformation content = IOSContentTypeList.getInstance().get(mCurrContentWithFaked);

            // Once completed, the content is dropped from faked progress and its bytes are counted
            // only through the loop above.
            if (content.isRestoreCompleted()) {
                mCurrContentWithFaked = null;
            }

            if (!content.isRestoreCompleted()) {
                double estimatedDuration = mCurrContentWithFaked == Content.PHOTOS || mCurrContentWithFaked == Content.VIDEO ? 60d : 10d;
                // The fraction ticks / (ticks + 2 * estimatedDuration) approaches but never
                // reaches the full size. With 10 s and 500 ms ticks, 20 ticks give half. Photos
                // and video need 120 ticks.
                long size = (long)(mCurrTicks / (mCurrTicks + estimatedDuration * 1000/INTERVAL_MS) * content.getBytesToRestore());
                totalSizeCompleted += size;
                for (IOSContentProgressListener listener : mContentProgressListeners) {
                    listener.onContentProgress(content.getContentType(), size);
                }
            }
        }

        // Progress between 1 and 1000, plus a step for each completed content.
        progress = Math.max(1, Math.min(1000, (totalSize == 0 ? 0 : (int)(99000L * totalSizeCompleted / (100L * totalSize))) + completedContentCount * 10));

        // Progress only moves forward; a lower value is ignored.
        if (progress > mPrevProgress) {
            mPrevProgress = progress;
            setProgress(progress);
        }
    }

    /**
     * Collect the contents to restore.
     */
    private void addContentsToRestore() {
        for (IOSContentInformation content : IOSContentTypeList.getInstance().getContentList()) {
            if (content.mustRestore()) {
                mContentsToRestore.add(content.getContentType());
            }
        }
    }
}
