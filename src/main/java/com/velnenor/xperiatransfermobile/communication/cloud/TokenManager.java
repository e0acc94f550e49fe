/*
 * requestToken answers at once with a cached or stored valid token; otherwise it queues the
 * callback and, if no fetch is running, starts Google sign-in with a TokenRequestCallback. That
 * callback starts a TokenFetchTask, which posts the auth code, app version and API key to the
 * generateToken endpoint and builds an AccessToken from the response body and two headers.
 * onTokenFetched or onTokenError then drains the queue, so every waiting caller gets the same
 * outcome. The fetching and cancelled flags and fetchTask are shared with TokenRequestCallback.
 */
package com.velnenor.xperiatransfermobile.communication.cloud;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.HttpRequest;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Singleton class for obtaining an access token from the server.
 * Manages multiple concurrent requests and stores the access token.
 * Obtaining an access token consists of two stages:
 * 1. Get a Google sign-in token from the sign-in result.
 * 2. Use that token to obtain a first party access token from the server.
 */
public class TokenManager {

    private static TokenManager instance;
    /**
     * True from the first queued request until a result or cancellation; while it is true, further
     * requests only join the queue.
     */
    private boolean fetching = false;
    /**
     * Set by cancelRequest and read by TokenRequestCallback, so a sign-in that returns after
     * cancelling becomes USER_CANCELLED; reset when a new fetch starts.
     */
    boolean cancelled = false;
    /**
     * Callers waiting on the running fetch, served in arrival order and emptied on every outcome.
     */
    private Queue<AuthCallback> callbacks = new LinkedList<>();
    private AccessToken token;
    private Context context;

    /**
     * The running server request, kept so cancelRequest can cancel it; cleared on error.
     */
    TokenFetchTask fetchTask;

    class TokenFetchTask extends AsyncTask<String, Void, AuthResult> {
        @Override
        protected AuthResult doInBackground(String... params) {
            return fetchToken(params);
        }

        @Override
        protected void onPostExecute(AuthResult authResult) {
            onFetchResult(authResult);
        }

        protected AuthResult fetchToken(String... authCodes) {
            AuthResult result = AuthResult.OK;
            JSONStringer postData = new JSONStringer();
            try {
                // Request body: the auth code in authCodes[0] plus app version and API key, as one
                // JSON object.
                postData.object().key("code").value(authCodes[0])
                        .key("appVersion").value(DeviceManager.getAPKVersion(context))
                        .key("apiKey").value(CloudTransfer.getApiKey(context)).endObject();
            } catch (JSONException e) {
                TransferLogger.error("error creating JSON object", e);
                return AuthResult.GENERIC_ERROR;
            }

            // instance.context is the latest context given to getInstance, the same field the
            // outer context refers to.
            HttpRequest postRequest = new HttpRequest(
                    CloudTransfer.getBaseUrl(instance.context) + "/generateToken", postData.toString());

            // Returning null on cancel does not reach onFetchResult, because AsyncTask calls
            // onCancelled instead of onPostExecute for a cancelled task.
            if (isCancelled()) {
                return null;
            }

            int responseCode = postRequest.getStatusCode();
            String token = null;
            String expirationTime = null;
            String maxSize = null;
            // 200 takes the token from the body and expiry and size from the first value of each
            // header; 403 means an unsupported client version; any other code is a generic error.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    token = postRequest.getResponseBody();
                    Map<String, List<String>> headers = postRequest.getHeaders();
                    expirationTime = headers.get("expirationTimeHeader") != null ? headers.get("expirationTimeHeader").get(0) : null;
                    maxSize = headers.get("deviceCloudMaxSize") != null ? headers.get("deviceCloudMaxSize").get(0) : null;
                    break;
                }
                case HttpURLConnection.HTTP_FORBIDDEN: {
                    result = AuthResult.CLIENT_VERSION_NOT_SUPPORTED;
                    break;
                }
                default:
                    TransferLogger.error("Error fetching AccessToken");
                    result = AuthResult.GENERIC_ERROR;
                break;
            }

            if (result == AuthResult.OK) {
                // A 200 response missing the body or either header becomes GENERIC_ERROR;
                // Long.parseLong throws NumberFormatException on a non-numeric header value, and
                // it is not caught here.
                if (token != null && expirationTime != null && maxSize != null) {
                    result.setValue(new AccessToken(token, Long.parseLong(expirationTime), Long.parseLong(maxSize)));
                } else {
                    result = AuthResult.GENERIC_ERROR;
                }
            }
            return result;
        }

        protected void onFetchResult(AuthResult authResult) {
            super.onPostExecute(authResult);
            switch (authResult) {
                case OK:
                    onTokenFetched((AccessToken)authResult.getValue());
                    break;
                default:
                    onTokenError(authResult);
                    break;
            }
        }
    }

    private TokenManager(Context context) {
        this.context = context;
    }

    /**
     * Keeps one instance for the process, and each call replaces its context with the one passed,
     * so the latest caller's context serves preferences and requests.
     */
    public static TokenManager getInstance(Context context) {
        if (instance == null) {
            instance = new TokenManager(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    /**
     * Obtains an access token from the server.
     * @param userData The Google sign-in result Intent, or the saved account name.
     * @param callback An AuthCallback implementation that will receive the result of this operation.
     */
    public void requestToken(Object userData, AuthCallback callback) {
        // A valid token answers on the caller's thread with no network request, and onSuccess
        // receives the AccessToken itself.
        if (hasValidToken()) {
            if (callback != null) {
                callback.onSuccess(token);
            }
            return;
        }
        // A null callback still starts or joins a fetch, but nobody is told the result.
        if (callback != null) {
            callbacks.add(callback);
        }
        // Only the first request of a round starts sign-in; later ones wait in the queue.
        if (fetching) {
            return;
        }
        fetching = true;
        // Clears a cancel left over from an earlier round so it does not reject this one.
        cancelled = false;
        GoogleSignInHelper.signIn(context, userData, new TokenRequestCallback(this));
    }

    /**
     * Cancels the token request if it's in progress and notifies the callbacks of that.
     */
    public void cancelRequest() {
        if (!fetching) {
            return;
        }
        // The flag is set first so a sign-in still in flight turns into USER_CANCELLED when it
        // returns, and the queue is then drained with USER_CANCELLED at once.
        cancelled = true;
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        onTokenError(AuthResult.USER_CANCELLED);
    }

    /**
     * Clears the stored token
     */
    public void clearToken() {
        token = null;
    }

    /**
     * Falls back to the stored token only when none is cached, so a cached but expired token is
     * not replaced from preferences.
     */
    private boolean hasValidToken() {
        if (token == null) {
            token = AppPreferences.loadAccessToken(context);
        }
        return token != null && token.isValid();
    }

    private void onTokenFetched(AccessToken token) {
        // Persists before notifying, so callers reading preferences in onSuccess see the new
        // token.
        AppPreferences.saveAccessToken(context, token);
        fetching = false;
        this.token = token;
        // Every queued callback gets the same AccessToken, and the queue is empty afterwards.
        while(!callbacks.isEmpty()) {
            callbacks.poll().onSuccess(token);
        }
    }

    void onTokenError(AuthResult error) {
        fetching = false;
        // Drops the task so a later cancelRequest does not cancel one that has finished.
        fetchTask = null;
        while(!callbacks.isEmpty()) {
            callbacks.poll().onError(error);
        }
    }
}
