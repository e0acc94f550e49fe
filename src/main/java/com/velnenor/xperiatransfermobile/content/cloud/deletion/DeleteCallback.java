/*
 * Receives the outcome of the token request started by CloudContentDeleter.deleteFromCloud. It
 * carries the deleter, context, listener and category into the DeleteTask that it starts on
 * success.
 */
package com.velnenor.xperiatransfermobile.content.cloud.deletion;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;
import com.velnenor.xperiatransfermobile.content.cloud.PauseListener;

class DeleteCallback implements AuthCallback {
    final CloudContentDeleter owner;
    final Context context;
    final PauseListener listener;
    final String category;

    DeleteCallback(CloudContentDeleter cloudContentDeleter, Context context, PauseListener pauseListener, String category){
        owner = cloudContentDeleter;
        this.context = context;
        this.listener = pauseListener;
        this.category = category;
    }

    @Override
    public void onSuccess(Object o) {
        // The success value is cast to AccessToken; a value of any other type throws
        // ClassCastException here.
        CloudContentDeleter.DeleteTask task = owner.new DeleteTask(context, (AccessToken)o, listener, category);
        // The thread pool executor lets the deletion run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * When authentication fails no task starts and the listener is told the deletion failed.
     */
    @Override
    public void onError(AuthResult result) {
        listener.onPauseChanged(false);
    }
}
