/*
 * Links Google sign-in to the server token request for a TokenManager: on success it starts a
 * TokenFetchTask with the auth code, and on error it forwards the error. Either outcome becomes
 * USER_CANCELLED if the owner was cancelled in the meantime.
 */
package com.velnenor.xperiatransfermobile.communication.cloud;

import android.os.AsyncTask;

class TokenRequestCallback implements AuthCallback {

    final TokenManager owner;

    TokenRequestCallback(TokenManager owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Object result) {
        if (owner.cancelled) {
            owner.onTokenError(AuthResult.USER_CANCELLED);
            return;
        }
        owner.fetchTask = owner.new TokenFetchTask();
        // The result is the server auth code string from SignInTask and becomes the task's
        // authCodes[0].
        owner.fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String)result);
    }

    @Override
    public void onError(AuthResult error) {
        if (owner.cancelled) {
            error = AuthResult.USER_CANCELLED;
        }
        owner.onTokenError(error);
    }
}
