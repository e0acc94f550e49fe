/*
 * Continues information-file setup after a token request. On success it uploads the file with the
 * token on AsyncTask's thread pool. On failure it reports setup failure to the controller's
 * listener, if one is set.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;

import java.io.File;

/**
 * Callback for creating information file asynchronously
 */
class InfoFileCreationCallback implements AuthCallback {
    final CloudUploadController outer;
    final File infoFile;

    InfoFileCreationCallback(CloudUploadController outer, File infoFile) {
        this.outer = outer;
        this.infoFile = infoFile;
    }

    @Override
    public void onSuccess(Object data) {
        String token = ((AccessToken)data).getToken();
        // The task is an inner class of the controller, so its result lands in that controller's
        // onInfoIdReceived.
        outer.new InfoFileUploadTask(token).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, infoFile);
    }

    @Override
    public void onError(AuthResult result) {
        if (outer.listener != null) {
            outer.listener.onUploadSetupFailed();
        }
    }
}
