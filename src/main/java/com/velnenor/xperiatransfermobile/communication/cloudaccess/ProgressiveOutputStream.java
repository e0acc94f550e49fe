/*
 * Passes bytes through to the wrapped stream while adding each chunk, scaled by the file's share
 * of the entity, to a ContentInformation total. It notifies an optional listener after each
 * update.
 */
package com.velnenor.xperiatransfermobile.communication.cloudaccess;

import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.util.FileProgressListener;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.ProxyOutputStream;

public class ProgressiveOutputStream extends ProxyOutputStream {

    private ContentInformation mContentInfo;
    private double mFilePartitionOfEntity;
    private FileProgressListener mListener;
    private double mCompressRatio;

    public ProgressiveOutputStream(OutputStream out, ContentInformation contentInfo,
            double filePartitionOfEntity, FileProgressListener listener, double compressRatio) {

        super(out);
        mContentInfo = contentInfo;
        mFilePartitionOfEntity = filePartitionOfEntity;
        mListener = listener;
        mCompressRatio = compressRatio;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Counted before the bytes are written, so a write that then fails is already included.
        // The cast truncates: 3 bytes at 0.5 add 1, not 1.5.
        mContentInfo.updateTotalBytesProcessed((long) (len * mFilePartitionOfEntity), mCompressRatio);
        // The listener is skipped while the total is still zero, so early writes that scale down
        // to nothing report no progress.
        if (mListener != null && mContentInfo.getTotalBytesProcessed() > 0) {
            mListener.onFileProgressUpdate(mContentInfo);
        }
        out.write(b, off, len);
    }
}
