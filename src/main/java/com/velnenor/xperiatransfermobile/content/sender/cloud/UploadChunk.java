/*
 * Holds one chunk handed to the upload loop: its status, the FileSet with its label, paths and
 * size, and the progress fraction used to scale the bytes counted for the item.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import com.velnenor.xperiatransfermobile.content.extraction.FileSet;

public class UploadChunk {

    private ChunkStatus status;
    private FileSet chunkData;
    /**
     * Defaults to 1.0 until it is set or recomputed.
     */
    private double progress = 1.0;

    private long uploadedBytes;
    private long totalBytes;
    private long offset;

    public UploadChunk(ChunkStatus status) {
        this.status = status;
    }

    public ChunkStatus getStatus() {
        return status;
    }

    public void setStatus(ChunkStatus newStatus) {
        status = newStatus;
    }

    public FileSet getChunkData() {
        return chunkData;
    }

    public void setChunkData(FileSet newChunkData) {
        chunkData = newChunkData;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double newProgress) {
        progress = newProgress;
    }

    public void updateProgress() {
        // Progress is uploaded bytes over total bytes; for example, 250 of 1000 gives 0.25. A
        // total of zero gives NaN or infinity under double division.
        progress = (double) uploadedBytes / (double) totalBytes;
    }

    /**
     * With add true the size accumulates, so two calls of 400 give 800; otherwise the new size
     * replaces the total.
     */
    public void setTotalBytes(long newSize, boolean add) {
        if (add) {
            totalBytes += newSize;
        } else {
            totalBytes = newSize;
        }
    }

    public void setUploadedBytes(long newSize, boolean add) {
        if (add) {
            uploadedBytes += newSize;
        } else {
            uploadedBytes = newSize;
        }
    }

    public void setOffset(long newOffset) {
        offset = newOffset;
    }
}
