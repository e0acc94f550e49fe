/*
 * Output stream filter that credits each block written to a ContentItem, scaled by a factor with
 * an offset, and notifies a listener before passing the bytes on.
 */
package com.velnenor.xperiatransfermobile.communication.cloud;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.util.ContentCallback;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends FilterOutputStream {
    private double progressScale;
    private double progressOffset;
    private ContentCallback progressListener;
    private ContentItem transferState;

    public ProgressOutputStream(OutputStream out, ContentItem transferState, double progressScale,
                                ContentCallback listener, double progressOffset) {
        super(out);
        this.transferState = transferState;
        this.progressScale = progressScale;
        this.progressListener = listener;
        this.progressOffset = progressOffset;
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // Scales and truncates the count; with scale 0.25 a 4096-byte block counts as 1024 and a
        // 3-byte block as 0.
        long bytesWritten = (long)(count * progressScale);
        transferState.addScaledBytes(bytesWritten, progressOffset);
        // The listener is optional and is called only once the item reports some transferred
        // bytes.
        if (progressListener != null && transferState.getTransferredBytes() > 0) {
            progressListener.onItemProcessed(transferState);
        }
        // Progress is credited before the bytes reach the underlying stream, so a write that
        // throws has already been counted. write(byte[]) reaches this method through
        // FilterOutputStream, but write(int) bypasses it and adds no progress.
        out.write(buffer, offset, count);
    }
}
