/*
 * Fetches the cloud content list for an account on a background thread and keeps the last result
 * in a static cache shared by all callers. loadContentList either starts ContentListFetchTask,
 * which downloads and parses the listing, or hands back the cached list directly. fetchContentList
 * runs ManifestFetchTask over the cached items to download and read each item's manifest. Both
 * tasks replace the cache with their result on the main thread before calling the callback, and
 * both turn failures into an empty list. fetchContentList therefore works on whatever the last
 * list load cached.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloud.AuthException;
import com.velnenor.xperiatransfermobile.communication.cloud.CloudTransfer;
import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.metadata.ManifestFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class ContentListLoader {

    /**
     * Lazily created single instance. The constructor is private, so getInstance is the only way
     * in.
     */
    private static ContentListLoader instance;

    /**
     * Last delivered list, written by either task when it completes. It is null until the first
     * load finishes. After a failed load it is an empty list, which loadContentList then returns
     * without refetching unless forceReload is set.
     */
    private static List<FileContentItem> cachedContent;

    public static ContentListLoader getInstance() {
        if (instance == null) {
            instance = new ContentListLoader();
        }
        return instance;
    }

    private ContentListLoader() {
    }

    /**
     * Example: the first call, or any call with forceReload, starts a network fetch, and the
     * callback fires later on the main thread. A later call gets the cache synchronously on the
     * calling thread.
     */
    public void loadContentList(String account, Context context, boolean forceReload, ContentListCallback callback) {
        if (forceReload || cachedContent == null) {
            new ContentListFetchTask(account, context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            callback.onListLoaded(cachedContent);
        }
    }

    public void fetchContentList(String account, Context context, ContentListCallback callback) {
        // Passes the cache reference itself, so each manifest is read against the same item
        // objects earlier callers received. That same list then becomes the cache again.
        new ManifestFetchTask(account, context, callback, cachedContent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ManifestFetchTask extends AsyncTask<Void, Void, List<FileContentItem>> {

        private ContentListCallback callback;

        private String account;

        private Context context;

        private List<FileContentItem> contents;

        public ManifestFetchTask(String accountName, Context appContext, ContentListCallback provider, List<FileContentItem> cachedContents) {
            account = accountName;
            context = appContext;
            callback = provider;
            contents = cachedContents;
        }

        @Override
        protected List<FileContentItem> doInBackground(Void... params) {
            List<FileContentItem> result = null;
            try {
                // An IOException or AuthException on any item ends the loop and yields an empty
                // list, discarding items already handled. A JSON error only logs and moves on to
                // the next item.
                for (FileContentItem content : contents) {
                    File manifest = CloudTransfer.downloadManifest(context, account, content);
                    try {
                        if (!ManifestFile.readManifest(context, manifest, content)) {
                            TransferLogger.error("Error while parsing content manifest file");
                        }
                    } catch (JSONException ex) {
                        TransferLogger.error("Error while parsing content manifest file", ex);
                    }
                    // The downloaded manifest file is deleted after reading, whether parsing
                    // returned false, succeeded or threw a JSONException.
                    StorageFileUtils.deleteRecursively(manifest);
                }
                result = contents;
            } catch (IOException e) {
                TransferLogger.error("Failed to get content list", e);
            } catch (AuthException e) {
                TransferLogger.error("Invalid access token", e);
            }
            if (result == null) {
                result = new ArrayList<>();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<FileContentItem> result) {
            deliverResult(result);
        }

        /**
         * Runs on the main thread from onPostExecute, so both the cache write and the callback
         * happen there.
         */
        protected void deliverResult(List<FileContentItem> result) {
            cachedContent = result;
            callback.onListLoaded(cachedContent);
        }
    }

    private class ContentListFetchTask extends AsyncTask<Void, Void, List<FileContentItem>> {

        private ContentListCallback callback;

        private String account;

        private Context context;

        public ContentListFetchTask(String accountName, Context appContext, ContentListCallback provider) {
            account = accountName;
            context = appContext;
            callback = provider;
        }

        @Override
        protected List<FileContentItem> doInBackground(Void... params) {
            List<FileContentItem> result = null;
            try {
                // Downloads the account's content listing to a file and parses it into one item
                // per category.
                File manifest = CloudTransfer.downloadContentList(context, account);
                result = ContentManifestParser.parseFile(manifest);
            } catch (IOException e) {
                TransferLogger.error("Failed to get content list", e);
            } catch (AuthException e) {
                TransferLogger.error("Invalid access token", e);
            } catch (XmlPullParserException e) {
                TransferLogger.error("Failed to parse the XML file", e);
            }
            if (result == null) {
                result = new ArrayList<>();
            }
            return result;
        }

        /**
         * Called from onPostExecute on the main thread. It overwrites the shared cache, including
         * with an empty list after a failure.
         */
        protected void deliverResult(List<FileContentItem> result) {
            cachedContent = result;
            callback.onListLoaded(cachedContent);
        }

        @Override
        protected void onPostExecute(List<FileContentItem> result) {
            deliverResult(result);
        }
    }
}
