/*
 * Turns the access token requested for a manifest into a ManifestUploadTask, or reports the upload
 * as failed when no token is granted.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;
import com.velnenor.xperiatransfermobile.content.ContentItem;

import java.io.File;

class ManifestUploadCallback implements AuthCallback {
    final CloudUploader.ChunkUploadTask parent;
    final ContentItem content;
    final File file;

    ManifestUploadCallback(CloudUploader.ChunkUploadTask parent, ContentItem localContent, File metadata) {
        this.parent = parent;
        this.content = localContent;
        this.file = metadata;
    }

    @Override
    public void onSuccess(Object value) {
        // The token string becomes the task's manifestName, which ManifestUploadTask passes as the
        // last argument of CloudTransfer.uploadManifest. The task runs on the thread pool with the
        // manifest file.
        parent.outer.new ManifestUploadTask(((AccessToken) value).getToken(), content).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
    }

    @Override
    public void onError(AuthResult error) {
        // If no token is granted, no manifest is sent and the failure is reported.
        parent.outer.reportUploadFailed();
    }
}
