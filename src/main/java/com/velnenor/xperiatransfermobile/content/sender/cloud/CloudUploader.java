/*
 * Uploads one content item to cloud storage in chunks, first running extraction when the item is
 * not yet extracted. startUpload either starts a CloudExtractionController, whose EXTRACTION_DONE
 * event comes back through onStateChanged, or runs a ChunkUploadTask on the thread pool. The task
 * pulls chunks from a ChunkedZipWriter, requests a token for each chunk and uploads it through
 * ChunkUploadCallback. It records uploaded labels in the shared chunkLists map so later runs skip
 * them. The state field carries each chunk's result from the callbacks to the loop. After a run
 * that did not fail, a connectivity listener waits for a usable network and then sends the
 * manifest.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthException;
import com.velnenor.xperiatransfermobile.communication.cloud.CloudTransfer;
import com.velnenor.xperiatransfermobile.communication.cloud.TokenManager;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.TransferObserver;
import com.velnenor.xperiatransfermobile.content.TransferResult;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.cloud.CloudStatusListener;
import com.velnenor.xperiatransfermobile.content.cloud.deletion.CloudContentDeleter;
import com.velnenor.xperiatransfermobile.content.sender.extraction.cloud.CloudExtractionController;
import com.velnenor.xperiatransfermobile.content.ContentController.ContentRestoreListener;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.ContentCallback;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.metadata.ManifestFile;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class CloudUploader implements CloudStatusListener, ContentRestoreListener {

    /**
     * Set by cancelUpload and cleared by each start or restart. The upload loop, onUploadDone and
     * reportUploadFailed check it, so a user cancel stops work without reporting a failure.
     */
    private boolean cancelled = false;
    /**
     * Chunks taken from the writer but not yet confirmed as uploaded. A chunk stays at the head
     * until its upload succeeds, and the queue is kept across runs for the same item, so a restart
     * retries that chunk first.
     */
    private Queue<UploadChunk> pendingChunks = new LinkedList<UploadChunk>();
    TransferObserver listener;

    private ContentCallback resultHandler;
    private ChunkedZipWriter chunkSource;
    private ContentItem content;
    /**
     * Labels skipped in the current run, so that skipping the same chunk again does not count its
     * bytes twice; rebuilt at the start of each run.
     */
    private HashSet<String> uploadedChunks;
    /**
     * Result of the latest chunk upload, written by uploadChunk and the callbacks and read by the
     * loop and onUploadDone; FAILED_GENERIC stops the loop.
     */
    TransferResult state;
    private ChunkUploadTask chunkTask;
    private CloudExtractionController extractionTask;
    Context context;
    private Map<String, String> settings;
    private ContentRestoreListener callback;
    /**
     * Uploaded chunk labels per content type name, shared with the caller; a chunk whose label is
     * found here is skipped instead of uploaded.
     */
    private HashMap<String, List<String>> chunkLists;

    public CloudUploader(Context context, Map<String, String> setup, HashMap<String, List<String>> chunks) {
        this.context = context;
        settings = setup;
        chunkLists = chunks;
    }

    public void setListener(TransferObserver newListener) {
        listener = newListener;
    }

    public void setCallback(ContentRestoreListener setCallback) {
        callback = setCallback;
    }

    /**
     * If extraction is not done, this only starts extraction. EXTRACTION_DONE in onStateChanged later
     * calls this method again.
     */
    public void startUpload(ContentItem localContent, ContentCallback handler) {
        cancelled = false;
        content = localContent;
        resultHandler = handler;
        if (content.isExtractionDone()) {
            if (callback != null) {
                callback.onStateChanged(TransferStatus.TRANSFER_IN_PROGRESS, null);
            }
            // A new task is created for each start, since an AsyncTask can execute only once.
            chunkTask = new ChunkUploadTask();
            chunkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localContent);
        } else {
            extractionTask = new CloudExtractionController();
            extractionTask.setListener(this);
            // The controller reports extraction progress and completion back through
            // onStateChanged.
            extractionTask.setCloudCallback(this);
            extractionTask.startExtractionForContent(context, content.getContentType().getTypeId());
        }
    }

    public void cancelUpload() {
        cancelled = true;

        if (chunkTask != null) {
            // cancel(true) may interrupt the worker thread, which can surface in an upload as
            // InterruptedIOException and a FAILED_GENERIC state.
            chunkTask.cancel(true);
            // The connectivity listener is removed so that a later network change cannot start a
            // manifest upload after the cancel.
            ConnectionMonitor.getInstance(context).removeListeners(chunkTask.connectionListener);
        }
        if (extractionTask != null) {
            extractionTask.cancelExtraction(context);
        }
        CloudTransfer.runPendingTask();
    }

    public void restartUpload() {
        cancelled = false;
        // Clearing state matters: a FAILED_GENERIC left from the last run would end the new loop
        // before its first chunk. This method needs an earlier startUpload, since content is
        // dereferenced.
        state = null;
        startUpload(content, resultHandler);
    }

    @Override
    public void onFinished() {
        if (extractionTask != null) {
            extractionTask.cancelExtraction(context);
        }
        TransferLogger.info("Task removed");
    }

    @Override
    public void onStateChanged(TransferStatus status, Object comparisonObject) {
        // Every status is forwarded before the null check, so the callback also sees events that
        // carry no item.
        if (callback != null) {
            callback.onStateChanged(status, comparisonObject);
        }
        if (comparisonObject == null) {
            return;
        }
        if (status == TransferStatus.EXTRACTION_IN_PROGRESS) {
            ContentItem localContent = (ContentItem)comparisonObject;
            // Extraction progress is reported as item progress through the same handler the upload
            // uses.
            resultHandler.onItemProcessed(localContent);
        }
        if (status == TransferStatus.EXTRACTION_DONE) {
            ContentItem localContent = (ContentItem)comparisonObject;
            // Computed before copyFrom, so the divisor is the size held before replacement. For
            // example, 300 of 1200 bytes gives 0.25.
            double progress = (double)localContent.getSizeTotal() / (double)content.getSizeTotal();
            content.copyFrom(localContent);
            content.setScale(progress);
            TransferApplication application = (TransferApplication) context.getApplicationContext();
            application.getContentStore().addItem(ContentObservers.ContentEvent.EXTRACTION, content);
            startUpload(content, resultHandler);
        }
    }

    private boolean isCurrentContent(ContentItem content) {
        // Lets a rerun for the same item keep its writer and any queued chunk; a different item
        // resets both.
        return chunkSource != null && content.equals(chunkSource.getContent());
    }

    final void reportUploadFailed() {
        // A user cancel suppresses the stop notification.
        if (!cancelled && listener != null) {
            listener.onStop();
        }
    }

    /**
     * Class managing upload of chunked content type items
     */
    class ChunkUploadTask extends AsyncTask<ContentItem, UploadChunk, Void> {

        // enclosing uploader, reached from the callback classes
        final CloudUploader outer = CloudUploader.this;
        ContentItem chunkContent;
        /**
         * Created along with the task, but registered only in onUploadDone after a run that did
         * not fail.
         */
        private ConnectivityListener connectionListener = new ConnectionChangeListener(this);

        private ChunkUploadTask() {
        }

        @Override
        protected Void doInBackground(ContentItem... params) {
            if (!isCurrentContent(params[0])) {
                // Pending chunks come from the previous item's writer, so they are dropped along
                // with it.
                pendingChunks.clear();
                chunkSource = new ChunkedZipWriter(context, params[0]);
            }
            chunkContent = params[0];
            if (params[0].getContentType().isMedia() || params[0].getContentType().isDocuments()) {
                // Only media and document types set the writer key, taken from the encryptionKey
                // setting as UTF-8 bytes.
                chunkSource.setKey(settings.get("encryptionKey").getBytes(Charset.forName("UTF-8")));
            }
            uploadedChunks = new HashSet<String>();
            // Starts as INITIALIZING, so a run that stops before reading any chunk never counts as
            // finished.
            UploadChunk currentChunk = new UploadChunk(ChunkStatus.INITIALIZING);
            List<String> previousChunks = chunkLists.get(params[0].getContentType().name());
            if (previousChunks == null) {
                // A fresh list is added to chunkLists only when its first chunk succeeds.
                previousChunks = new ArrayList<String>();
            }
            while (!isCancelled() && !cancelled && state != TransferResult.FAILED_GENERIC) {
                if (!pendingChunks.isEmpty()) {
                    currentChunk = pendingChunks.poll();
                } else {
                    // A chunk still queued from an upload that failed or was not confirmed is
                    // retried before the writer is asked for new data.
                    currentChunk = chunkSource.nextChunk();
                }
                if (currentChunk.getStatus() == ChunkStatus.OK) {
                    // The chunk is queued before its upload and removed only on success;
                    // NO_MORE_DATA or ERROR_GENERIC ends the loop instead.
                    pendingChunks.add(currentChunk);
                } else {
                    break;
                }
                if (isCancelled() || cancelled) {
                    return null;
                }
                String chunkLabel = currentChunk.getChunkData().getLabel();
                // The token callback uploads the chunk and records the result in state, which is
                // read just below. The chunk is released only if SUCCESS is already recorded by
                // then; otherwise it stays queued and is polled again on the next pass.
                TokenManager.getInstance(context).requestToken(AppPreferences.getAccountName(context), new ChunkUploadCallback(this, previousChunks, currentChunk, params));
                if (state == TransferResult.SUCCESS) {
                    pendingChunks.poll();
                    // The chunk's local file is deleted once the cloud copy is confirmed.
                    StorageFileUtils.deletePath(currentChunk.getChunkData().getFirstPath());
                    if (!previousChunks.contains(chunkLabel)) {
                        // The label is stored once and the list is put back under the type name,
                        // so later runs skip this chunk.
                        previousChunks.add(chunkLabel);
                        chunkLists.put(params[0].getContentType().name(), previousChunks);
                    }
                }
            }
            // Only a run that reached the end of the data without a failed upload marks the item
            // finished; a cancel or pause between chunks leaves it unfinished.
            if (state != TransferResult.FAILED_GENERIC
                    && currentChunk.getStatus() == ChunkStatus.NO_MORE_DATA) {
                params[0].markFinished();
            }
            return null;
        }

        void uploadChunk(AccessToken value, List<String> previousChunks, UploadChunk currentChunk, ContentItem[] content) {
            // A chunk whose label is already known counts as done without an upload.
            if (previousChunks != null && previousChunks.contains(currentChunk.getChunkData().getLabel())) {
                skipChunk(currentChunk, content[0]);
                state = TransferResult.SUCCESS;
            } else {
                try {
                    // The first chunk stores the item's checksum and later chunks compare against
                    // it, so changed content is noticed during the run.
                    if (AppPreferences.getXtcloudContentChecksum(context) != null) {
                        refreshCloudState(content[0]);
                    } else {
                        AppPreferences.setXtcloudContentChecksum(context, content[0].getChecksum());
                    }
                    // The signing key setting is sent as UTF-8 bytes together with the token and
                    // the chunk progress; the returned result becomes state.
                    state = CloudTransfer.uploadChunk(context, content[0], currentChunk.getChunkData(), resultHandler, settings.get("signingKey").getBytes("UTF-8"), value, currentChunk.getProgress());
                } catch (InterruptedIOException e) {
                    TransferLogger.error("InterruptedIOException occurred!");
                    state = TransferResult.FAILED_GENERIC;
                } catch (IOException e) {
                    state = TransferResult.FAILED_GENERIC;
                } catch (AuthException e) {
                    TransferLogger.error("Invalid access token", e);
                    state = TransferResult.FAILED_GENERIC;
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            onUploadDone(result);
        }

        private void refreshCloudState(ContentItem content) {
            String checksum = AppPreferences.getXtcloudContentChecksum(context);
            // On a mismatch, the processed size and this type's known chunk labels are reset so
            // nothing is skipped, and the type's cloud content is deleted. The stored checksum
            // stays until ChecksumMismatchListener clears it.
            if (!content.getChecksum().equals(checksum)) {
                AppPreferences.setXtcloudContentProcessedSize(context, 0L);
                List<String> knownChunks = chunkLists.get(content.getContentType().name());
                if (knownChunks != null) {
                    // Clearing in place also empties the list the running loop got from chunkLists
                    // for this type.
                    knownChunks.clear();
                }
                CloudContentDeleter.getInstance().deleteFromCloud(context, new ChecksumMismatchListener(this), content.getContentType().name());
            }
        }

        protected void onUploadDone(Void result) {
            // The stored checksum is cleared at every end, so the next run starts a fresh
            // comparison.
            AppPreferences.setXtcloudContentChecksum(context, null);
            if (!cancelled && listener != null && !isCancelled()) {
                if (state == TransferResult.FAILED_GENERIC) {
                    listener.onStop();
                } else {
                    // Any other end that is not cancelled, including a writer reporting
                    // ERROR_GENERIC, waits for connectivity and then sends the manifest through
                    // ConnectionChangeListener.
                    ConnectionMonitor.getInstance(context).addListener(connectionListener);
                }
            }
        }

        private void skipChunk(UploadChunk currentChunk, ContentItem content) {
            TransferLogger.debug("Chunk " + currentChunk.getChunkData().getLabel() + " for content " + content.getContentType().name() + " found on cloud, skipping.");
            // uploadedChunks keeps a label's bytes from being added twice in one run; the chunk's
            // total size is added scaled by its progress.
            if (!uploadedChunks.contains(currentChunk.getChunkData().getLabel())) {
                uploadedChunks.add(currentChunk.getChunkData().getLabel());
                content.addScaledBytes(currentChunk.getChunkData().getTotalSize(), currentChunk.getProgress());
                resultHandler.onItemProcessed(content);
            }
        }

        final void uploadManifestFile(ContentItem content) {
            File metadata = ManifestFile.createManifest(context, content);
            // If no manifest can be created, the failure is reported.
            if (metadata == null) {
                TransferLogger.error("Failed to create manifest file");
                reportUploadFailed();
                return;
            }
            // ManifestUploadCallback starts a ManifestUploadTask once a token arrives, or reports
            // failure if none is granted.
            TokenManager.getInstance(context).requestToken(AppPreferences.getAccountName(context), new ManifestUploadCallback(this, content, metadata));
        }
    }

    /**
     * Class managing upload of manifest files
     */
    class ManifestUploadTask extends AsyncTask<File, Void, Void> {
        /**
         * Receives the access token string from ManifestUploadCallback and is passed as the last
         * argument of CloudTransfer.uploadManifest.
         */
        private String manifestName;
        private ContentItem manifestContent;
        /**
         * Set on the worker thread and read in onPostExecute after the task ends.
         */
        private boolean manifestFailed = false;

        public ManifestUploadTask(String name, ContentItem content) {
            manifestName = name;
            manifestContent = content;
        }

        @Override
        protected Void doInBackground(File... params) {
            return uploadManifest(params);
        }

        /**
         * Errors are logged and stop the listener once the task ends. The task returns null either way.
         */
        protected Void uploadManifest(File... params) {
            try {
                CloudTransfer.uploadManifest(context, manifestContent, params[0], settings.get("signingKey").getBytes("UTF-8"), manifestName);
            } catch (IOException e) {
                TransferLogger.error("Error uploading manifest file", e);
                manifestFailed = true;
            } catch (AuthException e) {
                TransferLogger.error("Invalid access token", e);
                manifestFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (manifestFailed) {
                // Cancellation still suppresses the stop notification, as reportUploadFailed
                // checks it.
                reportUploadFailed();
            }
        }
    }
}
