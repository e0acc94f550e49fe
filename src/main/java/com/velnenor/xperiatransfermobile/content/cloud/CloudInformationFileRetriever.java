/*
 * Starts background requests for the cloud information file and hands each result to an
 * InformationFileRetrieverListener. retrieveFile downloads expiration information, while
 * retrieveMetadata asks for the values of the given keys, choosing between two request variants
 * from a stored preference. Both tasks run on the shared AsyncTask thread pool, log network and
 * token errors, and turn them into a null result that decides what the listener receives.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloudaccess.ExpirationInfo;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.HttpsConnectionUtil;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.InvalidAccessTokenException;
import com.velnenor.xperiatransfermobile.content.InformationFileRetrieverListener;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.io.IOException;
import java.util.Map;

/**
 * Access to the cloud information file.
 */
public class CloudInformationFileRetriever {
    /**
     * Retrieves the cloud information file.
     *
     * @param accessToken The OAuth access token
     * @param context The current context
     * @param listener The information file listener that will handle the result
     */
    public static void retrieveFile(String accessToken, Context context, InformationFileRetrieverListener listener) {
        new InformationFileDownloader(accessToken, context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Retrieve meta-data from the cloud information file.
     *
     * @param accessToken The OAuth access token
     * @param context The current context
     * @param listener The information file listener that will handle the result
     */
    public static void retrieveMetadata(String accessToken, Context context, InformationFileRetrieverListener listener, String... keys) {
        // The keys travel as the task's varargs parameters and reach doInBackground unchanged as
        // params.
        new InformationFileMetadataRetriever(accessToken, context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keys);
    }

    /**
     * Static nested, so the task holds no reference to an outer instance; it keeps only the token,
     * context and listener it was given.
     */
    private static class InformationFileMetadataRetriever extends AsyncTask<String, Void, Map<String, String>> {
        private String mAccessToken;
        private Context mContext;
        private InformationFileRetrieverListener mListener;

        public InformationFileMetadataRetriever(String accessToken, Context context, InformationFileRetrieverListener listener) {
            mAccessToken = accessToken;
            mContext = context;
            mListener = listener;
        }

        @Override
        protected Map<String, String> doInBackground(String... params) {
            try {
                // A stored preference picks the request: information-file metadata when set, the
                // email information file otherwise.
                if (XTPreferences.isWindowsPhoneTransfer(mContext)) {
                    return HttpsConnectionUtil.getMetaFromInformationFile(mContext, mAccessToken, params);
                } else {
                    return HttpsConnectionUtil.getMetaFromEmailInformationFile(mContext, mAccessToken, params);
                }
            } catch (IOException e) {
                TransferLog.e("Failed to get meta-data, " + e.getMessage());
            } catch (InvalidAccessTokenException e) {
                TransferLog.e("Invalid access token");
            }
            // Null marks failure; onPostExecute maps it to onMetadataRetrieveFailed, as it does
            // for a null map returned by either request.
            return null;
        }

        @Override
        protected void onPostExecute(Map<String, String> map) {
            // Runs on the main thread after doInBackground finishes, so listener callbacks reach
            // UI code on that thread.
            if (map != null) {
                mListener.onMetadataRetrieved(map);
            } else {
                mListener.onMetadataRetrieveFailed();
            }
        }
    }

    private static class InformationFileDownloader extends AsyncTask<Void, Void, ExpirationInfo> {
        private String mAccessToken;
        private Context mContext;
        private InformationFileRetrieverListener mListener;

        public InformationFileDownloader(String accessToken, Context context, InformationFileRetrieverListener listener) {
            mAccessToken = accessToken;
            mContext = context;
            mListener = listener;
        }

        @Override
        protected ExpirationInfo doInBackground(Void... params) {
            try {
                return HttpsConnectionUtil.sendGetInformationFileRequestSignedUrl(mContext, mAccessToken);
            } catch (IOException e) {
                TransferLog.e("Failed to get file", e);
            } catch (InvalidAccessTokenException e) {
                TransferLog.e("Invalid access token", e);
            }
            // Unlike the metadata task, failure is not reported through a separate callback.
            return null;
        }

        @Override
        protected void onPostExecute(ExpirationInfo expirationInformationFile) {
            // The value is passed through as it is, so onFileRetrieved receives null after an
            // IOException or an invalid token and must handle it.
            mListener.onFileRetrieved(expirationInformationFile);
        }
    }
}
