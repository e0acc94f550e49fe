/*
 * Bridges a token request to key loading. On success it casts the token to AccessToken and starts
 * the owner's KeyRetrievalTask with it on the thread-pool executor. On error nothing is started,
 * so the owner's listener receives no call at all.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;

class CloudKeyCallback implements AuthCallback
{

    final CloudKeyLoader owner;

    CloudKeyCallback(CloudKeyLoader owner)
    {
        this.owner = owner;
    }

    @Override
    public void onError(AuthResult result)
    {
        // Do nothing
    }

    @Override
    public void onSuccess(Object accessToken)
    {
        owner.new KeyRetrievalTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
              , (AccessToken) accessToken);
    }
}
