/*
 * Auth callback that, on success, starts the activity's NotifyFinishedTask with the token string
 * on the shared AsyncTask thread pool, off the main thread.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;

class CloudTransferCallback implements AuthCallback {

    final CloudTransferInProgressActivity activity;

    CloudTransferCallback(CloudTransferInProgressActivity activity) {
        this.activity = activity;
    }

    /**
     * Errors are ignored, so no finished task starts when authentication fails.
     */
    @Override
    public void onError(AuthResult authResult) {

    }

    @Override
    public void onSuccess(Object accessToken) {
        // The argument must be an AccessToken, or the cast throws ClassCastException.
        activity.new NotifyFinishedTask(activity,
                ((AccessToken) accessToken).getToken()
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
