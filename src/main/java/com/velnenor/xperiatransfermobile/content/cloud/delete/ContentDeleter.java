/*
 * Deletes uploaded content from the cloud server through one lazily created shared instance.
 * deleteContent first requests an access token for the stored account name. When the token
 * arrives, a DeleteAsyncTask runs on the thread pool. It downloads the content list file, parses
 * it into chunk records, optionally keeps only the chunks of one content type, and asks
 * HttpsConnectionUtil to delete them. The caller's listener gets the outcome as a single boolean,
 * either from the token failure callback or from onPostExecute.
 */
package com.velnenor.xperiatransfermobile.content.cloud.delete;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloudaccess.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.AccessTokenManager;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.CloudAccessState;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.HttpsConnectionUtil;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.InvalidAccessTokenException;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.RequestAccessDataListener;
import com.velnenor.xperiatransfermobile.content.ContentChunkInformation;
import com.velnenor.xperiatransfermobile.content.cloud.CloudContentListXmlParser;
import com.velnenor.xperiatransfermobile.content.cloud.CloudDeleteContentListener;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Task that tries to delete content from the cloud server.
 *
 */
public class ContentDeleter {

    private static ContentDeleter sInstance;

    private ContentDeleter() {
    }

    /**
     * Gets the content deleter instance.
     * @return Content deleter
     */
    public static ContentDeleter getInstance() {
        // The first call creates the instance and every later call returns that same object.
        if (sInstance == null) {
            sInstance = new ContentDeleter();
        }
        return sInstance;
    }

    /**
     * Deletes content from the cloud.
     * @param context
     *            the context to access the xml data
     * @param contentType
     *            content type deleted, delete all if null
     */
    public void deleteContent(final Context context, final CloudDeleteContentListener listener,
            final String contentType) {
        AccessTokenManager accessTokenManager = AccessTokenManager.getInstance(context);
        String accountName = XTPreferences.getAccountName(context);

        // The token is requested for the stored account name. On failure the listener is told
        // the deletion failed.
        accessTokenManager.requestAccessToken(accountName, new RequestAccessDataListener() {
            @Override
            public void onFailed(CloudAccessState failState) {
                listener.onContentDeleted(false);
            }

            @Override
            public void onAccessDataReceived(Object data) {
                // The received data is cast to AccessToken, so any other type would throw
                // ClassCastException on this callback.
                AccessToken accessToken = (AccessToken) data;
                new DeleteAsyncTask(context, accessToken, listener, contentType).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

    }

    /**
     * A non-static inner class, so each task holds its enclosing ContentDeleter and can call that
     * instance's setupContentToDelete filter.
     */
    class DeleteAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;

        private AccessToken mAccessToken;

        private CloudDeleteContentListener mListener;

        private String mContentType;

        public DeleteAsyncTask(Context context, AccessToken accessToken,
                CloudDeleteContentListener listener, String contentType) {
            mContext = context;
            mAccessToken = accessToken;
            mListener = listener;
            mContentType = contentType;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Fetches the content list through a signed URL built from the token data, and the
                // returned file is then parsed into chunk records.
                File contentListFile = HttpsConnectionUtil.sendGetContentListSignedUrl(mContext,
                        mAccessToken.getTokenData());

                List <ContentChunkInformation> contentToDelete =
                        parseContentListXml(contentListFile);

                // A null content type keeps the whole list. Otherwise the list is narrowed; for
                // example, chunks named "A", "B", "A" filtered by "A" leave two chunks.
                if (mContentType != null) {
                    contentToDelete = setupContentToDelete(mContentType, contentToDelete);
                }

                // The last argument is true only when no content type was given, which marks a
                // delete of everything listed, and the call's boolean becomes the task result.
                return HttpsConnectionUtil.deleteUploadedContentFromCloud(mContext, contentToDelete,
                        mAccessToken, mContentType == null);
            } catch (IOException e) {
                TransferLog.e("Error deleting content", e);
            } catch (XmlPullParserException xppe) {
                TransferLog.e("Error deleting content, error parsing content list", xppe);
            } catch (InvalidAccessTokenException e) {
                TransferLog.e("Invalid access token", e);
            }
            // Each of the three caught failures is logged and reported to the listener as false,
            // and other exceptions are not caught here.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isContentDeleted) {
            // Runs on the main thread after doInBackground. The listener is otherwise notified
            // only when the token request fails.
            mListener.onContentDeleted(isContentDeleted);
        }

        /**
         * Delegates to CloudContentListXmlParser.parse, and because it is protected a subclass of
         * the task can replace the parse step.
         */
        protected List <ContentChunkInformation> parseContentListXml(File contentListFile)
                throws IOException, XmlPullParserException {
            return CloudContentListXmlParser.parse(contentListFile);
        }
    }

    /**
     * Builds a new list, leaving the input untouched. It keeps only chunks whose content name
     * equals contentType exactly (case-sensitive). If nothing matches, the result is empty and the
     * delete call receives no chunks.
     */
    private List <ContentChunkInformation> setupContentToDelete(String contentType,
            List <ContentChunkInformation> contentToDelete) {
        List <ContentChunkInformation> contentSet = new ArrayList<>();
        for (ContentChunkInformation chunk : contentToDelete) {
            if (chunk.getContentName().equals(contentType)) {
                contentSet.add(chunk);
            }
        }

        return contentSet;
    }
}
