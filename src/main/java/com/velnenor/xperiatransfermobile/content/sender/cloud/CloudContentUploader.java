/*
 * Uploads one content item to the cloud. If extraction is not done, it starts the extraction
 * service and listens for its states; on EXTRACTION_DONE it stores the compression ratio and calls
 * uploadContent again, which then runs ContentUploader on the thread pool. ContentUploader takes
 * chunks from a ContentChunkMaker or a retry queue and requests an access token for each one. It
 * skips chunks already listed on the cloud and uploads the rest, sharing mUploadResult, mIsPaused
 * and mNotUploadedChunks with the outer class. Once chunks run out, it waits for a suitable
 * connection and uploads a manifest through ManifestFileUploader; failures reach the
 * CloudContentTransferListener.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitorListener;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitorResult;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.AccessTokenManager;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.CloudAccessState;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.HttpsConnectionUtil;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.InvalidAccessTokenException;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.RequestAccessDataListener;
import com.velnenor.xperiatransfermobile.content.BackupLocationOperationResult;
import com.velnenor.xperiatransfermobile.content.CloudContentTransferListener;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentDatabase;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.State;
import com.velnenor.xperiatransfermobile.content.cloud.CloudDeleteContentListener;
import com.velnenor.xperiatransfermobile.content.cloud.OnTaskRemovedListener;
import com.velnenor.xperiatransfermobile.content.cloud.delete.ContentDeleter;
import com.velnenor.xperiatransfermobile.content.sender.extraction.cloud.CloudExtractionServiceConnection;
import com.velnenor.xperiatransfermobile.util.FileProgressListener;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;
import com.velnenor.xperiatransfermobile.util.headerhelpers.CloudContentManifestUtil;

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

/**
 * Backup the given content to the cloud.
 *
 */
public class CloudContentUploader implements ContentController.StateListener, OnTaskRemovedListener {

    /**
     * Used for preferences, the connection monitor, the token manager and the application
     * database, and to start the extraction service.
     */
    Context mContext;

    /**
     * Result of the latest chunk attempt, shared across threads. It is written by uploadChunk and
     * by the token failure callback, and read by the upload loop and onPostExecute. It is null
     * until a chunk is handled and is reset to null by resume.
     */
    private BackupLocationOperationResult mUploadResult;

    /**
     * Set by cancel and cleared by uploadContent and resume. The loop and onPostExecute both check
     * it, so a paused task ends without reporting success or failure.
     */
    private boolean mIsPaused = false;
    /**
     * Chunks made but not yet uploaded. The loop takes from here before asking the chunk maker, so
     * a chunk left after a pause or an unsuccessful attempt is retried first. It is cleared only
     * when a new chunk maker is created.
     */
    private Queue<ChunkMakerResult> mNotUploadedChunks = new LinkedList<>();

    private ContentInformation mCurrentContent;
    private CloudExtractionServiceConnection mExtractionServiceConnection;
    private ContentController.StateListener mStateListener;
    private FileProgressListener mProgressListener;
    private ContentUploader mContentUploader;
    private ContentChunkMaker mChunkMaker;
    /**
     * Looked up by name: "encryptionKey" for media and document content, and "signingKey" for
     * chunk and manifest uploads.
     */
    private Map<String, String> mServerKeys;
    /**
     * Chunk file names known to be on the cloud, keyed by content type name. Chunks are added as
     * they succeed, and a type's list is emptied when its checksum changes.
     */
    private HashMap<String, List<String>> mChunksOnCloud;
    CloudContentTransferListener mContentTransferListener;

    /**
     * Names of found cloud chunks whose size was already added to progress, so a repeated skip is
     * not counted twice. It is recreated on every run of the upload task.
     */
    private HashSet<String> mChunkMakerResults;

    public CloudContentUploader(Context context, Map<String, String> signingKeys, HashMap<String, List<String>> chunksOnCloud) {
        this.mContext = context;
        this.mServerKeys = signingKeys;
        this.mChunksOnCloud = chunksOnCloud;
    }

    public void setCloudContentTransferListener(CloudContentTransferListener contentTransferListener) {
        this.mContentTransferListener = contentTransferListener;
    }

    /**
     * Set a state listener that will be sent the state of the content controller.
     *
     * @param stateListener The event listener to trigger
     */
    public void setStateListener(@Nullable ContentController.StateListener stateListener) {
        mStateListener = stateListener;
    }

    /**
     * Start content i.e extract the content and upload encrypted content to the cloud.
     *
     * @param contentInformation The content information object to process
     */
    public void uploadContent(ContentInformation contentInformation, FileProgressListener progressListener) {
        // A fresh start must not inherit a pause from cancel, or the loop would exit at once.
        mIsPaused = false;
        mCurrentContent = contentInformation;
        mProgressListener = progressListener;
        // Extracted content goes straight to upload. Otherwise extraction runs first, and
        // onStateChanged calls this method again when EXTRACTION_DONE arrives.
        if (mCurrentContent.isExtractionDone()) {
            if (mStateListener != null) {
                mStateListener.onStateChanged(State.TRANSFER_IN_PROGRESS, null);
            }
            mContentUploader = new ContentUploader();
            mContentUploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contentInformation);
        } else {
            mExtractionServiceConnection = new CloudExtractionServiceConnection();
            mExtractionServiceConnection.setStateListener(this);
            mExtractionServiceConnection.setOnTaskRemovedListener(this);
            mExtractionServiceConnection.startExtraction(mContext, mCurrentContent.getContentType().getID());
        }
    }

    /**
     * Cancel the current transfer.
     */
    public void cancel() {
        // The flag is set first so the running loop stops at its next check, even if cancelling
        // the task does not interrupt the current call.
        mIsPaused = true;
        if (mContentUploader != null) {
            mContentUploader.cancel(true);
            // Drops a pending wait for connectivity, so no manifest is uploaded after a cancel.
            ConnectionMonitor.getInstance(mContext).removeListeners(mContentUploader.continueListener);
        }
        if (mExtractionServiceConnection != null) {
            mExtractionServiceConnection.cancelExtraction(mContext);
        }
        HttpsConnectionUtil.abortCurrentTransfer();
    }

    /**
     * Resume current transfer.
     */
    public void resume() {
        mIsPaused = false;
        // Clears an earlier FAILED_GENERIC, which would otherwise stop the new loop before its
        // first chunk.
        mUploadResult = null;
        // Reuses the same content, so if the chunk maker still matches it, the task continues from
        // its last position instead of starting over.
        uploadContent(mCurrentContent, mProgressListener);
    }

    @Override
    public void onTaskRemoved() {
        // Only extraction is cancelled here; a running upload task is not touched.
        if (mExtractionServiceConnection != null) {
            mExtractionServiceConnection.cancelExtraction(mContext);
        }
        TransferLog.i("Task removed");
    }

    @Override
    public void onStateChanged(State state, Object param) {
        // Every state is passed on, including states without a parameter; only states that carry a
        // ContentInformation go further.
        if (mStateListener != null) {
            mStateListener.onStateChanged(state, param);
        }

        if (param == null) {
            return;
        }

        if (state == State.EXTRACTION_IN_PROGRESS) {
            ContentInformation contentInformation = (ContentInformation) param;
            mProgressListener.onFileProgressUpdate(contentInformation);
        }

        if (state == State.EXTRACTION_DONE) {
            ContentInformation contentInformation = (ContentInformation) param;
            // Ratio of extracted size to original size; for example, 40 MB extracted from 100 MB
            // gives 0.4. It must be computed before copyFrom overwrites the current size.
            double compressRatio = (double) contentInformation.getTotalFileSize() / mCurrentContent.getTotalFileSize();
            mCurrentContent.copyFrom(contentInformation);
            mCurrentContent.setCompressionRatio(compressRatio);

            ((TransferApplication) mContext.getApplicationContext()).getContentDatabase().updateContent(
                    ContentDatabase.ObserverType.EXTRACTION, mCurrentContent);
            // The copied information now shows extraction as done, so this call takes the upload
            // branch.
            uploadContent(mCurrentContent, mProgressListener);
        }
    }

    private boolean shouldResume(@NonNull ContentInformation information) {
        // Resumes only when a chunk maker exists for equal content information, which keeps its
        // read position and the queued chunk.
        return mChunkMaker != null && information.equals(mChunkMaker.getCurrentContentInformation());
    }

    class ContentUploader extends AsyncTask<ContentInformation, Void, Void> {
        ContentInformation mContentInformation;

        @Override
        protected Void doInBackground(ContentInformation... contentInformation) {
            if (shouldResume(contentInformation[0])) {
                // Resume
            } else {
                // Create a new chunk maker for this content.
                mNotUploadedChunks.clear();
                // For new content, any queued chunk belongs to the previous content and is
                // dropped.
                mChunkMaker = new ContentChunkMaker(mContext, contentInformation[0]);
            }
            mContentInformation = contentInformation[0];
            // Only media and document content get the encryption key.
            if (contentInformation[0].getContentType().isMediaContent() || contentInformation[0].getContentType().isDocumentContent()) {
                mChunkMaker.setEncryption(mServerKeys.get("encryptionKey").getBytes(Charset.forName("UTF-8")));
            }

            mChunkMakerResults = new HashSet<>();

            // A missing entry becomes a new empty list. That list is put into mChunksOnCloud only
            // after a chunk succeeds.
            List<String> chunksFound = mChunksOnCloud.get(contentInformation[0].getContentType().name());
            if (chunksFound == null) {
                chunksFound = new ArrayList<>();
            }

            // Starting as INITIALIZING means a loop that never runs does not mark the content
            // finished below.
            ChunkMakerResult result = new ChunkMakerResult(ChunkMakerResultStatus.INITIALIZING);
            // Runs until cancel, pause or a failed upload, or until the chunk maker returns
            // anything other than OK, which breaks out below.
            while (!isCancelled() && !mIsPaused &&
                    mUploadResult != BackupLocationOperationResult.FAILED_GENERIC) {

                if (!mNotUploadedChunks.isEmpty()) {
                    result = mNotUploadedChunks.poll();
                } else {
                    result = mChunkMaker.getNextChunk();
                }

                if (result.getStatus() != ChunkMakerResultStatus.OK) {
                    // No more data or an error occurred
                    break;
                }
                // The chunk stays queued until a SUCCESS removes it, so a pause or failure keeps
                // it for the next run.
                mNotUploadedChunks.add(result);

                // Checked again because getting the chunk may take time; returning here leaves the
                // chunk queued.
                if (isCancelled() || mIsPaused) {
                    // The task should not be running anymore.
                    // This should not be considered an error or that all content was uploaded.
                    return null;
                }

                // Upload chunk
                final String chunkFileName = result.getChunk().getFileName();
                final List<String> cloudChunks = chunksFound;
                final ChunkMakerResult finalChunkResult = result;
                // A token is requested for every chunk. The callback either uploads the chunk or
                // marks the whole upload failed, which ends the loop at its next check.
                AccessTokenManager.getInstance(mContext).requestAccessToken(XTPreferences.getAccountName(mContext), new RequestAccessDataListener() {
                    @Override
                    public void onAccessDataReceived(Object object) {
                        uploadChunk((AccessToken) object, cloudChunks, finalChunkResult, contentInformation);
                    }

                    @Override
                    public void onFailed(CloudAccessState result) {
                        // Marks the upload failed; onPostExecute notifies the listener.
                        mUploadResult = BackupLocationOperationResult.FAILED_GENERIC;
                    }
                });

                // Read right after requestAccessToken returns, so the chunk counts as done only if
                // the callback has already set SUCCESS. Otherwise the chunk stays queued and the
                // next pass tries it again.
                if (mUploadResult == BackupLocationOperationResult.SUCCESS) {
                    // The queue never holds more than this one chunk, so poll removes it, and its
                    // local file is deleted next.
                    mNotUploadedChunks.poll();
                    FileUtil.deleteFile(result.getChunk().getPath());

                    //We need to make sure that the chunks found on cloud will be stored.
                    if (!chunksFound.contains(chunkFileName)) {
                        // Recording the name lets a later run skip this chunk.
                        chunksFound.add(chunkFileName);
                        mChunksOnCloud.put(contentInformation[0].getContentType().name(), chunksFound);
                    }
                }
            }

            // No more data or error
            if (mUploadResult != BackupLocationOperationResult.FAILED_GENERIC &&
                    result.getStatus() == ChunkMakerResultStatus.NO_MORE_DATA) {
                // All content was transferred!
                contentInformation[0].markContentAsFinished();
            }

            return null;
        }

        /**
         * Waits for connectivity after the chunks are handled. If Wi-Fi is required, a mobile-only
         * result is ignored and the listener stays registered.
         */
        private ConnectionMonitorListener continueListener = new ConnectionMonitorListener() {

            @Override
            public void onConnectivityResult(ConnectionMonitorResult result) {
                switch (result) {
                    case RESULT_INTERNET_AVAILABLE_VIA_WIFI:
                        // Fall through
                    case RESULT_INTERNET_AVAILABLE_VIA_MOBILE:
                        // Example: with Wi-Fi required and RESULT_INTERNET_AVAILABLE_VIA_MOBILE
                        // received, this returns and the next result is awaited.
                        if (XTPreferences.getWifiRequired(mContext) && result != ConnectionMonitorResult.RESULT_INTERNET_AVAILABLE_VIA_WIFI) {
                            return;
                        }
                        // The listener is removed before the upload, so later connectivity events
                        // cannot start a second manifest upload.
                        ConnectionMonitor.getInstance(mContext).removeListeners(this);
                        startUploadContentManifestFile(mContentInformation);
                        // Reported as handled once the manifest upload starts, not when it ends; a
                        // later manifest failure calls onTransferFailed.
                        mContentTransferListener.onContentTransferHandled(null);
                        break;
                    default:
                        //NOP
                }
            }
        };

        @Override
        protected void onPostExecute(Void result) {
            // Clears the stored checksum whenever the task completes without being cancelled, so
            // the next run stores a new checksum instead of comparing against an old one.
            XTPreferences.setXTCloudLastContentChecksum(mContext, null);
            // A paused or cancelled task reports nothing.
            if (!mIsPaused && mContentTransferListener != null && !isCancelled()) {
                // Any other result, including null when no chunk was handled, goes on to the
                // manifest step.
                if (mUploadResult == BackupLocationOperationResult.FAILED_GENERIC) {
                    // Upload failed
                    mContentTransferListener.onTransferFailed();
                } else {
                    // wait for a valid connection before uploading the manifest file
                    ConnectionMonitor.getInstance(mContext).addListener(continueListener);
                }
            }
        }

        void uploadChunk(AccessToken token, List<String> storedChunks, ChunkMakerResult result, ContentInformation[] contentInformation) {
            // A chunk whose name is already listed is not sent again; only its size is added to
            // progress.
            if (storedChunks != null && storedChunks.contains(result.getChunk().getFileName())) {
                //Already uploaded this chunk, continue
                setupFoundCloudChunk(result, contentInformation[0]);
                mUploadResult = BackupLocationOperationResult.SUCCESS;
            } else {
                // Each caught exception sets FAILED_GENERIC, which ends the loop and makes
                // onPostExecute call onTransferFailed.
                try {
                    // The first uploaded chunk stores the content checksum, and later chunks
                    // compare against it. A mismatch resets the cloud copy before this chunk is
                    // uploaded.
                    if (XTPreferences.getXTCloudLastContentChecksum(mContext) != null) {
                        compareChecksum(contentInformation[0]);
                    } else {
                        XTPreferences.setXTCloudLastContentChecksum(mContext, contentInformation[0].getChecksum());
                    }

                    // The loop checks this value to decide whether to dequeue the chunk.
                    mUploadResult = HttpsConnectionUtil.uploadChunkToCloud(
                            mContext, contentInformation[0],
                            result.getChunk(), mProgressListener,
                            mServerKeys.get("signingKey").getBytes("UTF-8"), token, result.getCompressRatio());
                } catch (InterruptedIOException ex) {
                    TransferLog.e("InterruptedIOException occurred!");
                    mUploadResult = BackupLocationOperationResult.FAILED_GENERIC;
                } catch (IOException e) {
                    mUploadResult = BackupLocationOperationResult.FAILED_GENERIC;
                } catch (InvalidAccessTokenException e) {
                    TransferLog.e("Invalid access token", e);
                    mUploadResult = BackupLocationOperationResult.FAILED_GENERIC;
                }
            }
        }

        private void compareChecksum(ContentInformation contentInformation) {
            String previousChecksum = XTPreferences.getXTCloudLastContentChecksum(mContext);
            String newChecksum = contentInformation.getChecksum();

            // The content is unchanged since the checksum was stored, so chunks already on the
            // cloud stay valid.
            if (newChecksum.equals(previousChecksum)) {
                // same checksum OK
                return;
            }

            // Reset counter and delete content on cloud
            XTPreferences.setXTCloudProgressContentProcessedSize(mContext, 0L);
            // The list is cleared in place, so chunksFound in the running loop is emptied too and
            // no chunk is skipped afterwards.
            List<String> knownChunks = mChunksOnCloud.get(contentInformation.getContentType().name());
            if (knownChunks != null) {
                knownChunks.clear();
            }
            // The current chunk's upload follows this call. The stored checksum is cleared only
            // when the delete callback runs.
            ContentDeleter.getInstance().deleteContent(mContext, new CloudDeleteContentListener() {
                @Override
                public void onContentDeleted(boolean allContentDeleted) {
                    TransferLog.d("Checksum mismatch detected, content deleted from cloud? " + allContentDeleted);
                    // Clear the checksum buffer
                    XTPreferences.setXTCloudLastContentChecksum(mContext, null);
                }
            }, contentInformation.getContentType().name());
        }

        private void setupFoundCloudChunk(ChunkMakerResult chunkMakerResult, ContentInformation contentInformation) {
            TransferLog.d("Chunk " + chunkMakerResult.getChunk().getFileName() + " for content " + contentInformation.getContentType().name() + " found on cloud, skipping.");

            // Each found chunk name is counted once per run, so re-handling a queued chunk does
            // not inflate progress.
            if (!mChunkMakerResults.contains(chunkMakerResult.getChunk().getFileName())) {
                // Add to results to know if we already have processed this chunk
                mChunkMakerResults.add(chunkMakerResult.getChunk().getFileName());

                // Mark as uploaded
                contentInformation.updateTotalBytesProcessed(
                        chunkMakerResult.getChunk().getFileSize(),
                        chunkMakerResult.getCompressRatio());
                mProgressListener.onFileProgressUpdate(contentInformation);
            }
        }

        void startUploadContentManifestFile(final ContentInformation contentInformation) {
            final File file = CloudContentManifestUtil.createManifestFile(mContext, contentInformation);
            // A null manifest file counts as a failure, and no token is requested.
            if (file == null) {
                TransferLog.e("Failed to create manifest file");
                reportUploadFailed();
                return;
            }

            AccessTokenManager.getInstance(mContext).requestAccessToken(XTPreferences.getAccountName(mContext), new RequestAccessDataListener() {
                @Override
                public void onAccessDataReceived(Object accessData) {
                    // The token string is passed in, and the manifest upload runs on the thread
                    // pool.
                    new ManifestFileUploader(((AccessToken) accessData).getTokenData(), contentInformation).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, file);
                }

                @Override
                public void onFailed(CloudAccessState result) {
                    reportUploadFailed();
                }
            });
        }
    }

    /**
     * Uploads the manifest file in the background. On error it reports failure once the task
     * finishes; success reports nothing here.
     */
    class ManifestFileUploader extends AsyncTask<File, Void, Void> {
        private String mAccessToken;
        private ContentInformation mContentInformation;
        /**
         * Set by any caught error in doInBackground and read in onPostExecute.
         */
        private boolean mFailed = false;

        public ManifestFileUploader(String accessToken, ContentInformation contentInformation) {
            mAccessToken = accessToken;
            mContentInformation = contentInformation;
        }

        @Override
        protected Void doInBackground(File... params) {
            // Manifest errors are logged and reported once the task finishes.
            try {
                HttpsConnectionUtil.uploadManifestToCloud(
                        mContext, mContentInformation,
                        params[0],
                        mServerKeys.get("signingKey").getBytes("UTF-8"),
                        mAccessToken);
            } catch (IOException e) {
                TransferLog.e("Error uploading manifest file", e);
                mFailed = true;
            } catch (InvalidAccessTokenException ex) {
                TransferLog.e("Invalid access token", ex);
                mFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mFailed) {
                reportUploadFailed();
            }
        }
    }

    /**
     * Reports the failure through onTransferFailed.
     */
    final void reportUploadFailed() {
        // The listener may never have been set, so it is null-checked.
        if (mContentTransferListener != null) {
            mContentTransferListener.onTransferFailed();
        }
    }

}
