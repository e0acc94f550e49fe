/*
 * Wraps an HttpEntity so that writing its body reports file progress. Every method except writeTo
 * passes straight to the wrapped entity. writeTo wraps the target stream in a
 * ProgressiveOutputStream, which scales each written chunk by the file's share of the entity and
 * updates the ContentInformation and listener.
 */
package com.velnenor.xperiatransfermobile.communication.cloudaccess;

import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.util.FileProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class HttpEntityWrapper implements HttpEntity {

    private final HttpEntity mEntity;
    private final FileProgressListener mListener;
    private final ContentInformation mContentInfo;
    private final double mFilePartitionOfEntity;
    private final double mCompressRatio;

    public HttpEntityWrapper(long totalBytes, HttpEntity entity, FileProgressListener listener,
            ContentInformation contentInformation, double compressRatio) {
        mEntity = entity;
        mListener = listener;
        mContentInfo = contentInformation;
        // Ratio of file bytes to entity bytes, so progress counts file bytes rather than the
        // larger body. For example, totalBytes 900 and entity length 1000 give 0.9, and a 100-byte
        // write then counts as 90.
        mFilePartitionOfEntity = (double) totalBytes / mEntity.getContentLength();
        mCompressRatio = compressRatio;
    }

    @Override
    public long getContentLength() {
        return mEntity.getContentLength();
    }

    @Override
    @Deprecated
    public void consumeContent() throws IOException {
        // Delegates to EntityUtils.consume, which releases the wrapped entity's content stream.
        EntityUtils.consume(mEntity);
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        return mEntity.getContent();
    }

    @Override
    public Header getContentEncoding() {
        return mEntity.getContentEncoding();
    }

    @Override
    public Header getContentType() {
        return mEntity.getContentType();
    }

    @Override
    public boolean isChunked() {
        return mEntity.isChunked();
    }

    @Override
    public boolean isRepeatable() {
        return mEntity.isRepeatable();
    }

    @Override
    public boolean isStreaming() {
        return mEntity.isStreaming();
    }



    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new progress stream is created on each call, so writing a repeatable entity twice adds
        // its bytes to the processed total twice.
        mEntity.writeTo(new ProgressiveOutputStream(outstream, mContentInfo, mFilePartitionOfEntity, mListener, mCompressRatio));
    }
}
