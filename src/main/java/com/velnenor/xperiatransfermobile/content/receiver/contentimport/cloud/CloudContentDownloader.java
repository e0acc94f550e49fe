/*
 * Downloads every chunk of one cloud content item on a background AsyncTask, passes each chunk
 * file to a ContentChunkDownloader and then deletes it. Names of finished chunks and the running
 * byte total are loaded from XTPreferences in startDownload and saved after each chunk, so a
 * restarted import skips chunks it already has. When the loop ends, the stored chunk set is
 * emptied and a zero progress size is stored. Per-chunk results are OR-ed together, and
 * onPostExecute either reports failure to both listeners or marks the content done, while cancel
 * aborts the current HTTPS transfer and cancels the task.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloudaccess.HttpsConnectionUtil;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.InvalidAccessTokenException;
import com.velnenor.xperiatransfermobile.content.CloudContentTransferListener;
import com.velnenor.xperiatransfermobile.content.ContentChunkInformation;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.TransferredContent;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.file.FileInformation;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.util.Analytics;
import com.velnenor.xperiatransfermobile.util.FileProgressListener;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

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
 * A class to handle content chunk downloads
 * including their progress and failure
 * used when importing data from Xperia Transfer Cloud
 */
public class CloudContentDownloader {

    /**
     * Result codes are distinct bits (1, 2, 4), so OR-ing chunk results keeps any failure bit set.
     */
    public static final int RESULT_NONE = 0;

    public static final int RESULT_SUCCESS = 1;

    public static final int RESULT_FAILURE = 2;

    public static final int RESULT_CANCELLED = 4;

    private Context mContext;

    private ImportListener mImportListener;

    private FileProgressListener mProgressListener;

    private CloudContentTransferListener mCloudContentTransferListener;

    private AsyncTask mContentDownloaderTask;

    private byte[] mSigningKey;

    private Encryption mEncryption;

    /**
     * Starts true; cancel() sets it false before cancelling, so a task cancelled that way calls
     * onCancel(false). It goes back to true only after the loop finishes.
     */
    private boolean mDeleteChunkOnCancel = true;

    /**
     * Names of chunks already downloaded, loaded from preferences in startDownload; null until
     * then.
     */
    private Set<String> mDownloadedChunks;

    /**
     * Sum of the sizes of downloaded chunks, also restored in startDownload and saved after each
     * chunk.
     */
    private long mProcessedContentSize;

    public CloudContentDownloader(Context context, ImportListener importListener,
            FileProgressListener progressListener,
            CloudContentTransferListener cloudCTListener, String signingKey) {
        mContext = context;
        mImportListener = importListener;
        mProgressListener = progressListener;
        mCloudContentTransferListener = cloudCTListener;
        // signingKey must be non-null; its UTF-8 bytes are sent with every chunk download request.
        mSigningKey = signingKey.getBytes(Charset.forName("UTF-8"));
    }

    public void setEncryption(Encryption encryption) {
        mEncryption = encryption;
    }

    public void startDownload(ContentChunkInformation chunkInfo) {
        // Resume state is loaded before the task is created, so the background loop sees chunks
        // finished in an earlier run.
        mDownloadedChunks = XTPreferences.getXTCloudDownloadedChunks(mContext);
        mProcessedContentSize = XTPreferences.getXTCloudProcessedContentSize(mContext);
        // Each call replaces the stored task, so cancel() only reaches the most recent one.
        mContentDownloaderTask = new ContentDownloaderTask(chunkInfo)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * To cancel the downloads in progress
     */

    public void cancel() {
        // Calling cancel before startDownload does nothing.
        if (mContentDownloaderTask != null) {
            mDeleteChunkOnCancel = false;
            // The transfer is aborted first so a download blocked on the network returns and the
            // loop can reach its isCancelled check.
            HttpsConnectionUtil.abortCurrentTransfer();
            mContentDownloaderTask.cancel(true);
        }
    }

    private class ContentDownloaderTask extends AsyncTask<Void, Void, Integer> {

        private ContentChunkInformation mContentInfo;

        private boolean mIsMedia;

        public ContentDownloaderTask(ContentChunkInformation blobContentMetaInfo) {
            mContentInfo = blobContentMetaInfo;
            // Media and document content get the downloader's Encryption set; other types are
            // processed without it.
            mIsMedia = mContentInfo.getContentType().isMediaContent()
                    || mContentInfo.getContentType().isDocumentContent();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            ContentChunkDownloader downloader = new ContentChunkDownloader(mContext);
            if (mIsMedia) {
                downloader.setEncryption(mEncryption);
            }
            // Starts at RESULT_NONE; if every chunk is skipped, 0 is returned and onPostExecute
            // treats it as success because the failure bit is clear.
            int result = 0;
            for (String chunkName : mContentInfo.getContentChunkNames()) {
                //we have downloaded the chunk and resuming from the same chunk
                if (mDownloadedChunks.contains(chunkName)) {
                    // A chunk finished earlier is not fetched again; progress is reported with the
                    // restored total instead.
                    mContentInfo.setTotalBytesProcessed(mProcessedContentSize);
                    mProgressListener.onFileProgressUpdate(mContentInfo);
                    continue;
                }
                if (isCancelled()) {
                    downloader.onCancel(mDeleteChunkOnCancel);
                    return RESULT_CANCELLED;
                }
                //Download chunk
                String filePath;
                try {
                    // Remaining bytes are compared with free external space, e.g. total 500 MB
                    // with 200 MB processed needs more than 300 MB free, or the import stops.
                    if (mContentInfo.getTotalFileSize() - mContentInfo.getTotalBytesProcessed() >
                            StorageUtils.getExternalFreeSpace()) {
                        mCloudContentTransferListener.onInsufficientStorageLeft();
                        return RESULT_FAILURE;
                    }
                    FileInformation chunkFileInfo = HttpsConnectionUtil.downloadChunkFromCloud(
                            mContext, mContentInfo, chunkName,
                            XTPreferences.getAccessToken(mContext), mSigningKey,
                            mProgressListener);
                    // A null result is treated as failure even though no exception was thrown.
                    if (chunkFileInfo == null) {
                        return RESULT_FAILURE;
                    }
                    // Progress is saved after each chunk, and a copy of the set is stored, so an
                    // interruption after this point skips the chunk on resume.
                    mProcessedContentSize += chunkFileInfo.getFileSize();
                    mDownloadedChunks.add(chunkName);
                    XTPreferences.setXTCloudProcessedContentSize(mContext, mProcessedContentSize);
                    XTPreferences.setXTCloudDownloadedChunks(mContext, new HashSet<String>(
                            mDownloadedChunks));
                } catch (IOException e) {
                    // Only SSL failures build a JSON summary of the chunk list and send it to
                    // Analytics; other I/O errors are just logged.
                    if (e instanceof SSLException) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("Exception", e);
                            json.put("Content type", mContentInfo.getContentType());
                            json.put("Failed chunk", chunkName);
                            json.put("All chunks", new JSONArray(mContentInfo
                                    .getContentChunkNames()));
                        } catch (JSONException ex) {
                            TransferLog.e("json exception", e);
                        }
                        String log = "SSL exception thrown when downloading chunk from cloud: "
                                + json.toString();
                        TransferLog.e(log, e);
                        Analytics.getInstance().sendEvent("Dev", "exception", log);
                    } else {
                        TransferLog.e("Exception when downloading chunk from cloud", e);
                    }
                    return RESULT_FAILURE;
                } catch (InvalidAccessTokenException e) {
                    TransferLog.e("Invalid access token", e);
                    return RESULT_FAILURE;
                }
                // Cancellation is checked again after the network download so a cancelled task
                // does not go on to process the chunk.
                if (isCancelled()) {
                    downloader.onCancel(mDeleteChunkOnCancel);
                    return RESULT_CANCELLED;
                }
                // The chunk is processed from filesDir/contentName/chunkName and deleted
                // afterwards whatever the chunk result.
                filePath = mContext.getFilesDir() + "/" + mContentInfo.getContentName()
                        + "/" + chunkName;
                // OR-ing keeps a RESULT_FAILURE from any earlier chunk even if later chunks
                // succeed.
                result |= downloader.downloadChunk(mContentInfo, new File(filePath));
                //discard the downloaded chunk file
                FileUtil.deleteFile(filePath);
            }
            //If processing is complete then reset the flags
            mDeleteChunkOnCancel = true;
            // Clears the stored chunk names, so the next startDownload starts with no chunks
            // marked as done.
            XTPreferences.setXTCloudDownloadedChunks(mContext,
                    new HashSet<String>());
            XTPreferences.setXTCloudProgressContentProcessedSize(mContext, 0L);
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Tests only the failure bit, so a result combining success and failure still counts
            // as failure.
            if ((result & RESULT_FAILURE) == RESULT_FAILURE) {
                mCloudContentTransferListener.onUnableToDownload(mContentInfo);
                mImportListener.onImportFailed(mContentInfo);
            } else {
                // Media and document content creates a media object, reports import done and is
                // marked finished. Other types only move to TRANSFER_DONE. Both cases then notify
                // the transfer listener.
                if (mIsMedia) {
                    TransferredContent.INSTANCE.createMediaObject(mContext,
                            mContentInfo.getContentType());
                    mImportListener.onImportDone(mContentInfo);
                    mContentInfo.markContentAsFinished();
                } else {
                    mContentInfo.setState(ContentInformation.State.TRANSFER_DONE);
                }
                mCloudContentTransferListener.onContentTransferHandled(mContentInfo);
                // Reports the final byte total so progress shows the full processed size.
                mContentInfo.setTotalBytesProcessed(mProcessedContentSize);
                mProgressListener.onFileProgressUpdate(mContentInfo);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // AsyncTask calls onCancelled instead of onPostExecute after cancel, so only the
            // cancel callback fires here.
            if (mImportListener != null) {
                mImportListener.onImportCanceled();
            }
        }
    }

}
