/*
 * Deletes content the app stored in the cloud, either all of it or only one category.
 * deleteFromCloud asks TokenManager for a token for the saved account, and DeleteCallback starts a
 * DeleteTask once the token arrives. That task downloads the content list, parses it into
 * FileContentItems and filters it when a category is given. It then asks CloudTransfer to remove
 * the items and hands a Boolean outcome to the PauseListener on the main thread. IO, parse and
 * auth errors are logged and reported as false.
 */
package com.velnenor.xperiatransfermobile.content.cloud.deletion;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthException;
import com.velnenor.xperiatransfermobile.communication.cloud.CloudTransfer;
import com.velnenor.xperiatransfermobile.communication.cloud.TokenManager;
import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.cloud.ContentManifestParser;
import com.velnenor.xperiatransfermobile.content.cloud.PauseListener;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class CloudContentDeleter {
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static CloudContentDeleter sInstance;

    private CloudContentDeleter(){

    }

    public static CloudContentDeleter getInstance(){
        if(sInstance == null){
            sInstance = new CloudContentDeleter();
        }
        return sInstance;
    }

    /**
     * Deletes content from the cloud storage, only the given category if it is not null.
     */
    public void deleteFromCloud(Context context, PauseListener pauseListener, String category){
        // The token request returns at once. The rest of the work runs in DeleteCallback:
        // onSuccess starts a DeleteTask, and onError reports false to the listener.
        TokenManager.getInstance(context).requestToken(AppPreferences.getAccountName(context),
                new DeleteCallback(this, context, pauseListener, category));
    }

    /**
     * Builds a new list of the items whose getTypeName exactly equals category, keeping their
     * order. An empty input gives an empty list. It is only called with a non-null category.
     */
    private List<FileContentItem> filterByCategory(String category, List<FileContentItem> items) {
        List<FileContentItem> filtered = new ArrayList<>();
        for (FileContentItem item : items) {
            if (item.getTypeName().equals(category)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Inner, not static, so it can reach filterByCategory on its CloudContentDeleter.
     * DeleteCallback creates it with owner.new.
     */
    class DeleteTask extends AsyncTask<Void, Void, Boolean>{
        private AccessToken request;
        private PauseListener listener;
        private Context context;
        private String category;


        public DeleteTask(Context context, AccessToken accessToken, PauseListener pauseListener, String category){
            this.context = context;
            this.request = accessToken;
            this.listener = pauseListener;
            this.category = category;
        }

         protected Boolean doInBackground(Void... params) {
            try {
                List<FileContentItem> allItems = parseContentList(CloudTransfer.
                        downloadContentList(this.context, request.getToken()));

                // A null category means every listed item is removed, not none.
                List<FileContentItem> filteredItems = category != null
                        ? filterByCategory(category, allItems) : allItems;

                // The last argument is true only when no category was given, so removeContent can
                // tell a full removal from a partial one.
                Boolean result = CloudTransfer.removeContent(this.context,
                        filteredItems, request, category == null);

                return result;
            } catch (IOException e) {
                TransferLogger.error("Error deleting content", e);
            } catch (XmlPullParserException e) {
                TransferLogger.error("Error deleting content, error parsing content list", e);
            } catch (AuthException e) {
                TransferLogger.error("Invalid access token", e);
            }

            // Reached only after one of the caught exceptions, so any failure reaches the listener
            // as false.
            return false;
        }

        /**
         * Runs on the main thread after doInBackground, so the listener is called there.
         */
        @Override
        protected void onPostExecute(Boolean result){
            deliverResult(result);
        }

        /**
         * The listener must be non-null, or this throws on the main thread.
         */
        protected void deliverResult(Boolean result){
            listener.onPauseChanged(result);
        }

        protected List<FileContentItem> parseContentList(File file) throws IOException, XmlPullParserException {
            return ContentManifestParser.parseFile(file);
        }
    }
}
