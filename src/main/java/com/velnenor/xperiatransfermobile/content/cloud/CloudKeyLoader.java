/*
 * Loads cloud keys and caches them in a static map shared by every instance. loadKeys answers from
 * the cache unless a reload is forced. Otherwise it asks TokenManager for a token for the stored
 * account name, and CloudKeyCallback turns a granted token into a KeyRetrievalTask. That task
 * fetches the keys in the background, then stores them and notifies this loader's listener on the
 * main thread.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.CloudTransfer;
import com.velnenor.xperiatransfermobile.communication.cloud.TokenManager;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

public class CloudKeyLoader
{

    /**
     * Set to null when a fetch fails, so the next non-forced loadKeys fetches again rather than
     * answering from the cache.
     */
    private static Map<String, String> cachedKeys;

    private CloudKeysListener listener;

    private Context context;

    public CloudKeyLoader(Context context, CloudKeysListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    public void loadKeys(boolean forceReload)
    {
        if (!forceReload && cachedKeys != null)
        {
            listener.onKeys(cachedKeys);
            return;
        }

        TokenManager tm = TokenManager.getInstance(context);
        tm.requestToken(AppPreferences.getAccountName(context)
               , new CloudKeyCallback(this));
    }

    class KeyRetrievalTask extends AsyncTask<AccessToken, Void, Map<String, String>>
    {
        @Override
        protected Map<String, String> doInBackground(AccessToken... tokens)
        {
            return fetchKeys(tokens);
        }

        @Override
        protected void onPostExecute(Map<String, String> keys)
        {
            storeKeys(keys);
        }

        /**
         * Only tokens[0] is used, so the task needs at least one token; CloudKeyCallback passes
         * exactly one.
         */
        protected Map<String, String> fetchKeys(AccessToken... tokens)
        {
            Map<String, String> keys = null;
            try
            {
                keys = CloudTransfer.fetchKeys(context, tokens[0]);
            }
            catch (IOException e)
            {
                TransferLogger.error("error in cloud key retrieval"
                     , e);
            }
            catch (JSONException e)
            {
                TransferLogger.error("error creating JSON object for cloud key retrieval"
                       , e);
            }
            return keys;
        }

        /**
         * Overwrites the shared cache even with null, and the listener is then called with that
         * null.
         */
        protected void storeKeys(Map<String, String> keys)
        {
            cachedKeys = keys;
            if (listener != null)
            {
                listener.onKeys(cachedKeys);
            }
        }
    }

}
