/*
 * Mutable holder for one progress snapshot of a transfer: the cloud transfer state, an amount
 * transferred so far and a total size, a fractional progress for the current content, an integer
 * overall progress, an estimate of seconds left, and the content it describes. Each value is
 * written and read through a plain setter and getter pair with no checks. Fields that were never
 * set keep Java defaults, null or 0.
 */
package com.velnenor.xperiatransfermobile.content;

import com.velnenor.xperiatransfermobile.ui.receiver.CloudTransferState;

public class ContentProgressResult {
    private CloudTransferState mState;
    private long mTotalTransferred;
    private long mTotalTransferSize;
    private float mContentProgress;
    private int mTotalProgress;
    private long mSecondsLeft;

    private ContentInformation mContentInformation;

    public CloudTransferState getState() {
        return mState;
    }

    public void setState(CloudTransferState state) {
        mState = state;
    }

    public long getTotalTransferred() {
        return mTotalTransferred;
    }

    public void setTotalTransferred(long totalTransferred) {
        mTotalTransferred = totalTransferred;
    }

    public long getTotalTransferSize() {
        return mTotalTransferSize;
    }

    public void setTotalTransferSize(long totalTransferSize) {
        mTotalTransferSize = totalTransferSize;
    }

    public float getContentProgress() {
        return mContentProgress;
    }

    public void setContentProgress(float progress) {
        mContentProgress = progress;
    }

    public int getTotalProgress() {
        return mTotalProgress;
    }

    public void setTotalProgress(int totalProgress) {
        mTotalProgress = totalProgress;
    }

    public long getSecondsLeft() {
        return mSecondsLeft;
    }

    public void setSecondsLeft(long secondsLeft) {
        mSecondsLeft = secondsLeft;
    }

    public ContentInformation getContentInformation() {
        return mContentInformation;
    }

    /**
     * Pairs with getContentInformation despite the shorter name, and stores the reference itself,
     * so later changes to that object show through this result.
     */
    public void setContentInfo(ContentInformation contentInformation) {
        mContentInformation = contentInformation;
    }
}
