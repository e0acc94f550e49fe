/*
 * Obtains and caches one access token for cloud access through a single shared instance, keeping
 * it both in a field and in XTPreferences. requestAccessToken answers at once from a valid cached
 * token; otherwise it queues the listener and, if no request is already running, asks
 * GoogleSignInUtils for a grant code, then posts that code to the server's generateToken endpoint
 * on a background AsyncTask. The task's result comes back in onPostExecute, which either stores
 * the token or reports failure. Both paths clear the in-flight flag and drain every queued
 * listener, so overlapping requests share one round trip and one outcome.
 */
package com.velnenor.xperiatransfermobile.communication.cloudaccess;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.util.CloudPostOperation;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Handles point of access for cloud access. Will request a grant from google and retrieve a access
 * token from the application server.
 */
public class AccessTokenManager {
    /**
     * Keys of the JSON request body, followed by the names of the response headers that carry the
     * token's expiration time and the cloud size limit.
     */
    private static final String CLIENT_API_KEY = "apiKey";
    private static final String CODE = "code";
    private static final String APP_VERSION = "appVersion";
    private static final String DEVICE_CLOUD_MAX_SIZE_HEADER = "deviceCloudMaxSize";
    private static final String EXPIRATION_TIME_HEADER = "expirationTimeHeader";

    /**
     * Created lazily by getInstance and then reused for every later caller.
     */
    private static AccessTokenManager sInstance;

    /**
     * Set from the start of a request until onAccessTokenReceived or reportFailure; while set,
     * further requests only add their listeners to the queue.
     */
    private boolean mIsRequestingAccessToken = false;
    /**
     * Set by cancelAccessTokenRetrieval and reset when a new request starts; the grant callback
     * checks it so that a grant arriving after a cancel ends as USER_CANCELLED instead of a server
     * call.
     */
    boolean mIsRequestCancelled = false;
    private Context mContext;
    private AccessToken mAccessToken;
    /**
     * First-in first-out queue of listeners waiting for the current request; it is emptied on
     * success or failure, so each queued listener is called once per request.
     */
    private Queue<RequestAccessDataListener> mRequestListeners =
            new LinkedList<RequestAccessDataListener>();
    /**
     * The running server fetch, kept so a cancel can interrupt it; reportFailure sets it back to
     * null.
     */
    AccessTokenFetcher mTokenFetcherTask;

    /**
     * Get a new or existing instance of {@link AccessTokenManager}.
     *
     * @param context application context
     * @return instance of {@link AccessTokenManager}.
     */
    public static AccessTokenManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AccessTokenManager(context);
        } else {
            // An existing instance takes the context of the latest caller, so later work uses that
            // context.
            sInstance.mContext = context;
        }
        return sInstance;
    }

    private AccessTokenManager(Context context) {
        mContext = context;
    }

    /**
     * Requests {@link AccessToken} with a request flow who involves google's grant request flow
     * before getting an token from the application server. If this succeeds the callback {@link
     * RequestAccessDataListener#onAccessDataReceived(Object)} on provided listener will be called
     * with a {@link AccessToken}, otherwise {@link RequestAccessDataListener#onFailed(CloudAccessState)}
     * with the failing {@link CloudAccessState}.
     *
     * @param context     for request to get referral of the caller.
     * @param listener    for receiving success or failure.
     */
    public void requestAccessToken(Object context, final RequestAccessDataListener
            listener) {
        // With a valid cached token the listener is called synchronously and nothing is queued or
        // started.
        if (hasAccessToken()) {
            if (listener != null) {
                listener.onAccessDataReceived(mAccessToken);
            }
            return;
        }
        // A null listener still starts a request; the token is then only stored for later callers.
        if (listener != null) {
            mRequestListeners.add(listener);
        }
        // A request is already running, so this listener just waits in the queue for the same
        // result.
        if (mIsRequestingAccessToken) {
            return;
        }
        mIsRequestingAccessToken = true;
        mIsRequestCancelled = false;

        // The caller object is passed through as the sign-in reference, while mContext serves as
        // the context for the grant request.
        GoogleSignInUtils.requestGoogleToken(mContext, context, new
                RequestAccessDataListener() {

            @Override
            public void onAccessDataReceived(Object grantToken) {
                // The grant came back after a cancel, so no server call is made and any queued
                // listeners get USER_CANCELLED.
                if (mIsRequestCancelled) {
                    reportFailure(CloudAccessState.USER_CANCELLED);
                    return;
                }
                mTokenFetcherTask = new AccessTokenFetcher();

                // THREAD_POOL_EXECUTOR runs the fetch in parallel with other AsyncTasks rather
                // than on the default serial executor.
                mTokenFetcherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String)
                        grantToken);
            }

            @Override
            public void onFailed(final CloudAccessState errorState) {
                // A cancel takes precedence over the reported error, so listeners see
                // USER_CANCELLED.
                CloudAccessState state =
                        mIsRequestCancelled ? CloudAccessState.USER_CANCELLED : errorState;

                reportFailure(state);
            }
        });
    }

    /**
     * Interrupts an ongoing request for an access token.
     */
    public void cancelAccessTokenRetrieval() {
        // While idle the queue is already empty, so there is nothing to interrupt or fail.
        if (!mIsRequestingAccessToken) {
            return;
        }
        mIsRequestCancelled = true;
        if (mTokenFetcherTask != null) {
            // cancel(true) interrupts the worker thread, and AsyncTask then skips onPostExecute
            // for the cancelled task.
            mTokenFetcherTask.cancel(true);
        }
        // Queued listeners are failed now instead of waiting for the task to end.
        reportFailure(CloudAccessState.USER_CANCELLED);
    }

    /**
     * Clears the cached access token.
     */
    public void clearAccessToken() {
        // Only the field is cleared; the next hasAccessToken call reads XTPreferences again.
        mAccessToken = null;
    }

    /**
     * Checks if there is an {@link AccessToken} available.
     *
     * @return true if there is an access token available, otherwise false.
     */
    private boolean hasAccessToken() {
        if (mAccessToken == null) {
            // Lazily falls back to the persisted token when nothing is held in memory.
            mAccessToken = XTPreferences.getAccessToken(mContext);
        }

        return mAccessToken != null && mAccessToken.isValid();
    }


    /**
     * Handles AccessToken request from server.
     */
    class AccessTokenFetcher extends AsyncTask<String, Void, CloudAccessState> {

        /**
         * Builds a JSON body from the grant code, the APK version code and the server key, posts
         * it, and turns the response into a state whose attachment holds the token on success.
         */
        @Override
        protected CloudAccessState doInBackground(String... code) {
            CloudAccessState cloudAccessState = CloudAccessState.OK;

            JSONStringer jsonStringer = new JSONStringer();
            try {
                jsonStringer
                        .object()
                        .key(CODE)
                        .value(code[0])
                        .key(APP_VERSION)
                        .value(DeviceManager.getAPKVersionCode(mContext))
                        .key(CLIENT_API_KEY)
                        .value(HttpsConnectionUtil.getServerKey(mContext))
                        .endObject();
            } catch (JSONException e) {
                TransferLog.e("error creating JSON object", e);
                return CloudAccessState.GENERIC_ERROR;
            }

            CloudPostOperation tokenRequest = new CloudPostOperation(
                    HttpsConnectionUtil.getServerURI(sInstance.mContext)
                            + "/generateToken", jsonStringer.toString());
            // A cancelled task returns null; AsyncTask does not hand a cancelled task's result to
            // onPostExecute.
            if (isCancelled()) {
                return null;
            }
            String accessToken = null;
            String expirationTime = null;
            String deviceCloudMaxSize = null;
            /*
             * The access token is the response body, the expiration time and the device cloud
             * max size are taken from the headers.
             */
            switch (tokenRequest.getResponseCode()) {
                // HTTP 200: the body is the token, and only the first value of each header is
                // used.
                case HttpsURLConnection.HTTP_OK:
                    accessToken = tokenRequest.getServerResponse();
                    Map<String, List<String>> headerFields = tokenRequest.getResponseHeaders();
                    List<String> expirationValues = headerFields.get(EXPIRATION_TIME_HEADER);
                    List<String> maxSizeValues = headerFields.get(DEVICE_CLOUD_MAX_SIZE_HEADER);
                    expirationTime = expirationValues != null ? expirationValues.get(0) : null;
                    deviceCloudMaxSize = maxSizeValues != null ? maxSizeValues.get(0) : null;
                    break;
                // HTTP 403 maps to CLIENT_VERSION_NOT_SUPPORTED; any other status maps to
                // GENERIC_ERROR.
                case HttpsURLConnection.HTTP_FORBIDDEN:
                    cloudAccessState = CloudAccessState.CLIENT_VERSION_NOT_SUPPORTED;
                    break;
                default:
                    TransferLog.e("Error fetching AccessToken");
                    cloudAccessState = CloudAccessState.GENERIC_ERROR;
            }

            if (cloudAccessState == CloudAccessState.OK) {
                // All three values are required, so a 200 response missing either header still
                // ends as GENERIC_ERROR.
                if (accessToken == null || expirationTime == null || deviceCloudMaxSize == null) {
                    cloudAccessState = CloudAccessState.GENERIC_ERROR;
                } else {
                    // For example, body "abc" with headers "3600" and "1024" yields
                    // AccessToken("abc", 3600, 1024) attached to OK.
                    cloudAccessState.setAttachment(new AccessToken(accessToken,
                            Long.parseLong(expirationTime), Long.parseLong(deviceCloudMaxSize)));
                }
            }

            return cloudAccessState;
        }

        @Override
        protected void onPostExecute(CloudAccessState result) {
            super.onPostExecute(result);
            // OK delivers the attached token; every other state goes to reportFailure.
            switch (result) {
                case OK:
                    onAccessTokenReceived((AccessToken) result.getAttachment());
                    break;
                default:
                    reportFailure(result);
                    break;
            }
        }
    }

    /**
     * Persists the token, clears the in-flight flag, caches it and hands it to each queued
     * listener in arrival order.
     */
    private void onAccessTokenReceived(AccessToken accessToken) {
        XTPreferences.setAccessToken(mContext, accessToken);

        mIsRequestingAccessToken = false;
        mAccessToken = accessToken;
        while (!mRequestListeners.isEmpty()) {
            mRequestListeners.poll().onAccessDataReceived(accessToken);
        }
    }

    /**
     * Shared end point for failures from the grant callback, the cancel path and the fetch task;
     * it clears the fetch task reference and fails each queued listener.
     */
    final void reportFailure(CloudAccessState cloudAccessState) {
        mIsRequestingAccessToken = false;
        mTokenFetcherTask = null;
        while (!mRequestListeners.isEmpty()) {
            // poll removes each listener before calling it, so the queue is empty once the loop
            // ends.
            mRequestListeners.poll().onFailed(cloudAccessState);
        }
    }
}
