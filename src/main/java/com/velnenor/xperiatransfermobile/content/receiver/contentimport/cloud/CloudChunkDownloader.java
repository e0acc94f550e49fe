/*
 * Downloads an item's chunk files one after another on a background AsyncTask and passes each one
 * to a ChunkImporter. The outcome is reported through the ImportListener, the TransferObserver and
 * the ContentCallback. After every chunk, the downloaded chunk names and the byte count are
 * persisted in AppPreferences; startDownload reloads them, so chunks finished in an earlier run
 * are skipped. The import status flags are ORed together and decide in handleResult whether the
 * item failed or finished. cancel stops the task, and a cancelled task reports through
 * onImportCanceled instead of handleResult.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloud.AuthException;
import com.velnenor.xperiatransfermobile.communication.cloud.CloudTransfer;
import com.velnenor.xperiatransfermobile.content.ContentCache;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.TransferObserver;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.extraction.FileSet;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.ContentCallback;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the chunks of an item from the cloud and imports them.
 */
public class CloudChunkDownloader {

    private ContentCallback progressTracker;
    private ImportListener listener;
    private TransferObserver callback;
    private Context context;
    /**
     * UTF-8 bytes of the password, passed with each chunk download.
     */
    private byte[] key;

    /**
     * Names of chunks already downloaded and their total bytes, loaded in startDownload and
     * written back after each chunk.
     */
    private Set<String> importedChunks;
    private long importedBytes;
    /**
     * Cleared by cancel(); the task passes this flag to ChunkImporter.onCancel, so a cancel
     * through cancel() keeps a part-written file for resuming.
     */
    private boolean running = true;
    private AsyncTask downloadTask;
    private AppEncryption cipher;

    /**
     * @param context for downloading
     * @param listener for callback
     * @param progressTracker for progress knowledge
     */
    public CloudChunkDownloader(Context context, ImportListener listener,
            ContentCallback progressTracker, TransferObserver contentCallback, String password) {
        this.context = context;
        this.listener = listener;
        this.progressTracker = progressTracker;
        this.callback = contentCallback;
        this.key = password.getBytes(Charset.forName("UTF-8"));
    }

    public void setCipher(AppEncryption cipher) {
        this.cipher = cipher;
    }

    /**
     * @param file - {@link FileContentItem}
     */
    public void startDownload(FileContentItem file) {
        // Must run before the task starts because doInBackground reads both fields.
        importedChunks = AppPreferences.getXtcloudDownloadedChunks(context);
        importedBytes = AppPreferences.getXtcloudProcessedSize(context);

        this.downloadTask =
                new DownloadTask(file).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancel() {
        // Has no effect before startDownload; running is cleared before the task is cancelled, so
        // the task sees it once isCancelled turns true.
        if (downloadTask != null) {
            this.running = false;
            CloudTransfer.runPendingTask();
            this.downloadTask.cancel(true);
        }
    }

    private class DownloadTask extends AsyncTask<Void, Void, Integer> {

        private FileContentItem item;
        private boolean encrypted;

        public DownloadTask(FileContentItem item) {
            this.item = item;
            // Only media and document items get the cipher and the cache reload.
            this.encrypted = item.getContentType().isMedia()
                    || item.getContentType().isDocuments();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            FileSet set;
            ChunkImporter importer = new ChunkImporter(context);

            if (encrypted) {
                importer.setCipher(cipher);
            }

            // bit flags: 1 imported, 2 failed, 4 cancelled
            int importStatus = 0;
            for (String chunk : item.getFiles()) {
                // if already at dest,
                if (importedChunks.contains(chunk)) {

                    item.setTransferredBytes(importedBytes);
                    progressTracker.onItemProcessed(item);
                    continue;
                }

                // Checked before and after each download; the early return leaves the persisted
                // progress in place for a later resume.
                if (isCancelled()) {
                    importer.onCancel(running);
                    return 4;
                }

                try {
                    // no freespace.
                    if (item.getSizeTotal() - item.getTransferredBytes()
                            > StorageUtils.getExternalFreeSpace()) {
                        callback.onStart();
                        return 2;
                    }

                    set = CloudTransfer.downloadChunk(context, item, chunk,
                            AppPreferences.loadAccessToken(context), key, progressTracker);
                    if (set == null) {
                        return 2;
                    }

                    importedBytes += set.getTotalSize();
                    importedChunks.add(chunk);

                    AppPreferences.setXtcloudProcessedSize(context, importedBytes);
                    // A copy is stored rather than the live set that later chunks are added to.
                    AppPreferences.setXtcloudDownloadedChunks(context, new HashSet<>(importedChunks));
                } catch (IOException e) {
                    // SSL failures are logged with the content type and chunk list and also sent
                    // as an analytics event; other IO failures are only logged.
                    if (e instanceof SSLException) {
                        JSONObject data = new JSONObject();
                        try {
                            data.put("Exception", e);
                            data.put("Content type", item.getContentType());
                            data.put("Failed chunk", chunk);
                            data.put("All chunks", new JSONArray(item.getFiles()));
                        } catch (JSONException e1) {
                            TransferLogger.error("json exception", e);
                        }
                        String msg = "SSL exception thrown when downloading chunk from cloud: "
                                + data.toString();
                        TransferLogger.error(msg, e);
                        TransferAnalytics.getInstance()
                                .trackEvent("Dev", "exception", msg);
                    } else {
                        TransferLogger.error("Exception when downloading chunk from cloud", e);
                    }
                    return 2;
                } catch (AuthException e) {
                    TransferLogger.error("Invalid access token", e);
                    return 2;
                }
                if (isCancelled()) {
                    importer.onCancel(running);
                    return 4;
                }
                // The downloaded chunk is read from a folder named after the item's type inside
                // the app files directory.
                String path = context.getFilesDir() + "/" + item.getTypeName() + "/" + chunk;

                // importChunk returns 1 or 2, so the combined result is 1, 2 or 3, and any failed
                // chunk leaves bit 2 set.
                importStatus |= importer.importChunk(item, new File(path));

                // remove the downloaded chunk once it has been imported
                StorageFileUtils.deletePath(path);
            }

            // all chunks handled, reset the stored download progress
            running = true;
            // Resume state is cleared once the loop has handled every chunk, failed imports
            // included.
            AppPreferences.setXtcloudDownloadedChunks(context, new HashSet<String>());
            AppPreferences.setXtcloudContentProcessedSize(context, 0L);
            return importStatus;
        }

        @Override
        protected void onPostExecute(Integer status) {
            // AsyncTask calls onPostExecute only for tasks that were not cancelled, so the early
            // return of 4 after a cancel reaches onCancelled instead.
            handleResult(status);
        }

        protected void handleResult(Integer status) {
            super.onPostExecute(status);
            // A status of 0, when every chunk was skipped as already imported, takes the success
            // path.
            if ((status & 2) == 2) {
                callback.onItemRemoved(item);
                listener.onImportFailed(item);
                return;
            } else {
                // encrypted media and documents are loaded into the content cache
                if (encrypted) {
                    ContentCache.INSTANCE.startLoading(context, item.getContentType());
                    listener.onImportDone(item);
                    item.markFinished();
                } else {
                    item.setState(ContentItem.ItemState.TRANSFER_DONE);
                }
            }
            // Only reached on success, because the failure branch returns after removing the item.
            callback.onItemAdded(item);

            item.setTransferredBytes(importedBytes);
            progressTracker.onItemProcessed(item);
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread in place of onPostExecute once the task is cancelled.
            super.onCancelled();
            if (listener != null) {
                listener.onImportCanceled();
            }
        }
    }
}
