/*
 * Supplies cloud keys to a CloudKeysListener, reusing a process-wide cache unless a refresh is
 * forced. A refresh first asks AccessTokenManager for an access token for the stored account name,
 * then runs CloudKeysFetcher on the thread pool with that token, stores its result in the shared
 * cache and passes it to the listener.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloudaccess.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.AccessTokenManager;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.CloudAccessState;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.HttpsConnectionUtil;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.RequestAccessDataListener;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

/**
 * Controls the fetching of the cloud keys necessary to upload content to the
 * cloud service.
 */
public class CloudKeysController {
    /**
     * Static, so the cache is shared by every controller; a failed fetch stores null, which makes
     * the next unforced call fetch again.
     */
    private static Map<String, String> sCloudKeys;
    private Context mContext;
    private CloudKeysListener mCloudKeysListener;

    /**
     * Constructs a new CloudKeysController given a context.
     *
     * @param context The current application or activity context
     * @param cloudKeysListener The CloudKeysListener that will handle the result
     */
    public CloudKeysController(Context context, CloudKeysListener cloudKeysListener) {
        mContext = context;
        mCloudKeysListener = cloudKeysListener;
    }

    /**
     * Retrieve cloud keys.
     *
     * @param forceRetrieve Whether to retrieve from cache or to fetch it regardless
     */
    public void retrieveCloudKeys(boolean forceRetrieve) {
        if (!forceRetrieve && sCloudKeys != null) {
            // On a cache hit the listener is called at once on the caller's thread, before
            // retrieveCloudKeys returns.
            mCloudKeysListener.onKeys(sCloudKeys);
        } else {
            RequestAccessDataListener listener = new RequestAccessDataListener() {
                @Override
                public void onFailed(CloudAccessState state) {
                }

                @Override
                public void onAccessDataReceived(Object object) {
                    // The received object is cast to AccessToken and becomes the fetcher's only
                    // parameter.
                    new CloudKeysFetcher().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (AccessToken) object);
                }
            };
            String accountName = XTPreferences.getAccountName(mContext);
            AccessTokenManager.getInstance(mContext).requestAccessToken(accountName, listener);
        }
    }

    /**
     * Fetch cloud keys.
     */
    class CloudKeysFetcher extends AsyncTask<AccessToken, Void, Map<String, String>> {
        @Override
        protected Map<String, String> doInBackground(AccessToken... accessTokens) {
            try {
                // Only the first token is used; IOException and JSONException are logged and yield
                // null.
                return HttpsConnectionUtil.requestCloudKeys(mContext, accessTokens[0]);
            } catch (IOException e) {
                TransferLog.e("error in cloud key retrieval", e);
            } catch (JSONException e) {
                TransferLog.e("error creating JSON object for cloud key retrieval", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Map<String, String> cloudKeys) {
            // The cache is updated before the listener check, so the result is kept even when no
            // listener was given.
            sCloudKeys = cloudKeys;
            if (mCloudKeysListener != null) {
                mCloudKeysListener.onKeys(sCloudKeys);
            }
        }
    }
}
