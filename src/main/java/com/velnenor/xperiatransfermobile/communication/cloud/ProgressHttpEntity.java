/*
 * Wraps another HTTP entity so that writing its body reports upload progress. Every HttpEntity
 * method passes straight to the wrapped entity except writeTo, which sends the bytes through a
 * ProgressOutputStream tied to the given ContentItem, scale, offset and listener. The scale turns
 * this entity's bytes into a share of an overall size.
 */
package com.velnenor.xperiatransfermobile.communication.cloud;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.util.ContentCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class ProgressHttpEntity implements HttpEntity {

    private final ContentCallback progressListener;
    private final ContentItem transferState;
    private final double progressScale;
    private final double progressOffset;

    private final HttpEntity wrappedEntity;

    public ProgressHttpEntity(long overallSize, HttpEntity entity,
            ContentCallback progressListener, ContentItem transferState,
            double progressOffset) {
        this.wrappedEntity = entity;
        this.progressListener = progressListener;
        this.transferState = transferState;
        // Ratio of the overall size to this entity's length; for example overallSize 1000 and a
        // 4000-byte entity give 0.25, so every 4 bytes written count as 1. It is computed once,
        // from the length the wrapped entity reports at construction.
        this.progressScale = (double) overallSize / wrappedEntity.getContentLength();
        this.progressOffset = progressOffset;
    }

    @Override
    public long getContentLength() {
        return wrappedEntity.getContentLength();
    }

    @Override
    public void consumeContent() throws IOException {
        // Consumes the wrapped entity through EntityUtils rather than through its own
        // consumeContent.
        EntityUtils.consume(wrappedEntity);
    }

    @Override
    public InputStream getContent() throws IOException {
        return wrappedEntity.getContent();
    }

    @Override
    public Header getContentEncoding() {
        return wrappedEntity.getContentEncoding();
    }

    @Override
    public Header getContentType() {
        return wrappedEntity.getContentType();
    }

    @Override
    public boolean isChunked() {
        return wrappedEntity.isChunked();
    }

    @Override
    public boolean isRepeatable() {
        return wrappedEntity.isRepeatable();
    }

    @Override
    public boolean isStreaming() {
        return wrappedEntity.isStreaming();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A new progress stream is made for each write, so a repeatable entity that is written
        // twice adds its bytes to the item twice.
        wrappedEntity.writeTo(new ProgressOutputStream(out, transferState,
                progressScale, progressListener, progressOffset));
    }
}
