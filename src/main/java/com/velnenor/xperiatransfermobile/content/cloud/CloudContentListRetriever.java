package com.velnenor.xperiatransfermobile.content.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloudaccess.HttpsConnectionUtil;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.InvalidAccessTokenException;
import com.velnenor.xperiatransfermobile.content.ContentChunkInformation;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.headerhelpers.CloudContentManifestUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Retrieves a list of content from the cloud.
 */
public class CloudContentListRetriever {
    /**
     * Cached content list shared by every caller. It is null until the first list retrieval
     * completes, and is then served without a server call unless a retrieval is forced.
     */
    private static CloudContentListRetriever sInstance = null;
    private static List<ContentChunkInformation> sContentList;

    /**
     * Returns the single instance of the {@link CloudContentListRetriever} class.
     *
     * @return the instance of this class.
     */
    public static CloudContentListRetriever getInstance() {
        if (sInstance == null) {
            sInstance = new CloudContentListRetriever();
        }
        return sInstance;
    }

    private CloudContentListRetriever() {

    }

    /**
     * Triggers loading of content list from the server. A listener will be triggered when the
     * content list has been loaded.
     *
     * @param accessToken The OAuth access token used to query the server.
     * @param context The current context.
     * @param forceRetrieve If true, will start download regardless of content list already downloaded.
     * @param listener The listener that will handle the result.
     */
    public void retrieveContentList(String accessToken, Context context, boolean forceRetrieve, CloudContentListRetrieverListener listener) {
        // A failed retrieval caches an empty list, not null. That empty list is handed back here
        // until forceRetrieve is set.
        if (forceRetrieve || sContentList == null) {
            new ContentListRetriever(accessToken, context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // When the list is cached, the listener runs synchronously on the caller's thread,
            // before this method returns.
            listener.onListRetrieved(sContentList);
        }
    }

    /**
     * Retrieves all content chunk manifests. The newly modified list contains all manifest
     * data and will be sent to the listener.
     *
     * @param accessToken The OAuth access token used to query the server.
     * @param context The current context.
     * @param listener The listener that will handle the result.
     */
    public void retrieveContentManifests(String accessToken, Context context, CloudContentListRetrieverListener listener) {
        // Walks the list cached by the last retrieval, as it stands when the task is created, so
        // the content list must already be retrieved.
        new ContentManifestsRetriever(accessToken, context, listener, sContentList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ContentListRetriever extends AsyncTask<Void, Void, List<ContentChunkInformation>> {
        private String mAccessToken;
        private Context mContext;
        private CloudContentListRetrieverListener mListener;

        public ContentListRetriever(String accessToken, Context context, CloudContentListRetrieverListener listener) {
            mAccessToken = accessToken;
            mContext = context;
            mListener = listener;
        }

        @Override
        protected List<ContentChunkInformation> doInBackground(Void... params) {
            // Each failure below is logged and yields an empty list, never null, so listeners
            // always receive a list.
            try {
                File contentListFile = HttpsConnectionUtil.sendGetContentListSignedUrl(mContext, mAccessToken);
                return CloudContentListXmlParser.parse(contentListFile);
            } catch (IOException e) {
                TransferLog.e("Failed to get content list", e);
            } catch (InvalidAccessTokenException e) {
                TransferLog.e("Invalid access token", e);
            } catch (XmlPullParserException e) {
                TransferLog.e("Failed to parse the XML file", e);
            }
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<ContentChunkInformation> contentChunkInformations) {
            // Runs on the main thread. The result replaces the cache even when it is the empty
            // list from a failure.
            sContentList = contentChunkInformations;
            mListener.onListRetrieved(sContentList);
        }
    }

    private class ContentManifestsRetriever extends AsyncTask<Void, Void, List<ContentChunkInformation>> {
        private String mAccessToken;
        private Context mContext;
        private CloudContentListRetrieverListener mListener;
        private List<ContentChunkInformation> mContentList;

        public ContentManifestsRetriever(String accessToken, Context context,
                                         CloudContentListRetrieverListener listener, List<ContentChunkInformation> contentList) {
            mAccessToken = accessToken;
            mContext = context;
            mListener = listener;
            mContentList = contentList;
        }

        @Override
        protected List<ContentChunkInformation> doInBackground(Void... params) {
            try {
                // A download failure for any one manifest abandons the whole loop and yields an
                // empty list. A parse failure is only logged and the loop moves on.
                for (ContentInformation contentInfo : mContentList) {
                    File manifestFile = HttpsConnectionUtil.downloadManifestFileFromCloud(mContext, mAccessToken,
                            contentInfo);
                    try {
                        if (!CloudContentManifestUtil.parseManifestFile(mContext, manifestFile, contentInfo)) {
                            TransferLog.e("Error while parsing content manifest file");
                        }
                    } catch (JSONException e) {
                        TransferLog.e("Error while parsing content manifest file", e);
                    }
                    // Each manifest file is deleted after its parse attempt, whether or not
                    // parsing succeeded.
                    FileUtil.deleteFile(manifestFile);
                }
                return mContentList;
            } catch (IOException e) {
                TransferLog.e("Failed to get content list", e);
            } catch (InvalidAccessTokenException e) {
                TransferLog.e("Invalid access token", e);
            }
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<ContentChunkInformation> newContentList) {
            // An empty result from a failed download replaces the cached list, so a later
            // non-forced retrieveContentList returns that empty list.
            sContentList = newContentList;
            mListener.onListRetrieved(sContentList);
        }
    }
}
