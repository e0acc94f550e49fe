/*
 * Mutable snapshot handed to TransferController.showProgress, bundling the receiver's
 * TransferState, the current ContentItem, a progress value, elapsed time, a count, and done and
 * total byte figures. Each field is set independently with no checks between them, so a reader
 * sees whatever a producer last filled in, and unset fields keep their defaults of null or zero.
 */
package com.velnenor.xperiatransfermobile.content;

import com.velnenor.xperiatransfermobile.ui.receiver.TransferState;

/**
 * Data structure for reporting transfer progress.
 */
public class TransferProgress2 {
    private TransferState receiver;
    private ContentItem category;
    private float progress;
    private long elapsed;
    private int count;
    private long bytesDone;
    private long totalBytes;

    public TransferState getReceiver() {
        return receiver;
    }

    public void setReceiver(TransferState receiver) {
        this.receiver = receiver;
    }

    public long getBytesDone() {
        return bytesDone;
    }

    /**
     * Stores its bytesTransferred argument as bytesDone.
     */
    public void setBytesDone(long bytesTransferred) {
        this.bytesDone = bytesTransferred;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public float getProgress() {
        return progress;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public ContentItem getCategory() {
        return category;
    }

    public void setCategory(ContentItem category) {
        this.category = category;
    }
}
