/*
 * Receives the access token requested for one chunk. It hands the token, the chunk, the task's
 * list of known chunk labels and the task's content array to ChunkUploadTask.uploadChunk.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.TransferResult;

import java.util.List;

class ChunkUploadCallback implements AuthCallback {
    final CloudUploader.ChunkUploadTask parent;
    final List chunkList;
    final UploadChunk chunk;
    final ContentItem[] content;

    ChunkUploadCallback(CloudUploader.ChunkUploadTask parent, List chunkList, UploadChunk currentChunk, ContentItem[] localContent) {
        this.parent = parent;
        this.chunkList = chunkList;
        this.chunk = currentChunk;
        this.content = localContent;
    }

    @Override
    public void onSuccess(Object value) {
        // The token value is cast to AccessToken, and uploadChunk then sets the shared state that
        // the upload loop reads next.
        parent.uploadChunk((AccessToken) value, chunkList, chunk, content);
    }

    @Override
    public void onError(AuthResult error) {
        // Marks the upload failed; the task reports it once it ends.
        parent.outer.state = TransferResult.FAILED_GENERIC;
    }
}
