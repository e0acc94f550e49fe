/*
 * Drives a cloud restore: it gets an access token, fetches the content list, builds a download
 * queue, fetches the cloud keys, then downloads one content item at a time through
 * CloudContentDownloader. Finished media and document items are marked done at once, and other
 * types go through ImportController, whose callbacks come back here. mContentLeftList tracks what
 * is still open, and the preferences hold the selected and remaining type names so a later session
 * can resume. initiateDownload must be called first, and pause followed by initiateDownload
 * resumes from the front of the queue.
 */
package com.velnenor.xperiatransfermobile.content.receiver.cloud;

import android.content.Context;
import android.support.annotation.Nullable;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitorListener;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitorResult;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.AccessTokenManager;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.CloudAccessState;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.RequestAccessDataListener;
import com.velnenor.xperiatransfermobile.content.CloudContentTransferListener;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentChunkInformation;
import com.velnenor.xperiatransfermobile.content.ContentDatabase;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.IContentInformation;
import com.velnenor.xperiatransfermobile.content.cloud.CloudContentListRetriever;
import com.velnenor.xperiatransfermobile.content.cloud.CloudContentListRetrieverListener;
import com.velnenor.xperiatransfermobile.content.cloud.CloudKeysController;
import com.velnenor.xperiatransfermobile.content.cloud.CloudKeysListener;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportController;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.cloud.CloudContentDownloader;
import com.velnenor.xperiatransfermobile.content.sender.cloud.CloudTransferControllerListener;
import com.velnenor.xperiatransfermobile.ui.custom.RestoreProgressManager;
import com.velnenor.xperiatransfermobile.util.Analytics;
import com.velnenor.xperiatransfermobile.util.AppUtils;
import com.velnenor.xperiatransfermobile.util.ContentInformationSorter;
import com.velnenor.xperiatransfermobile.util.FileProgressListener;
import com.velnenor.xperiatransfermobile.util.FileUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The impl. of {@link CloudContentTransferListener} and {@link ImportListener}
 * hides all details around importing the content from {@link CloudContentDownloader} downloader.
 */
public class CloudDownloadController implements CloudContentTransferListener, ImportListener {

    Context mContext;
    ImportController mImportController;
    CloudContentDownloader mCloudContentDownloader;
    /**
     * Used as a stack: push and pop both work on the head, so an item pushed back by pause or a
     * paused start is the next one downloaded.
     */
    LinkedList<ContentChunkInformation> mContentInfoTransferQueue = new LinkedList<>();
    CloudTransferControllerListener mTransferListener;
    /**
     * Set from the queue size in setupContentQueue or setupResume and lowered once per handled or
     * dropped item; at zero, onAllTransferFilesTransferred is sent.
     */
    int mNumberOfContentTypesLeftForDownload;
    /**
     * Copy of the sorted queue; items leave it when they finish or are dropped after a failed
     * download, and an empty list means the whole restore is complete.
     */
    List<ContentChunkInformation> mContentLeftList;
    private boolean mIsPaused = false;
    private ContentChunkInformation mCurrentContent;
    private ContentDatabase mContentDatabase;
    /**
     * Names of content types not yet finished, kept in step with the stored preference so an
     * interrupted restore can resume.
     */
    private Set<String> mContentToResume;
    /**
     * Names of all types chosen for the current restore; setupResume uses it to tell finished
     * types from unselected ones.
     */
    private Set<String> mPreviouslySelectedContent;

    public CloudDownloadController(TransferApplication application,
                                   CloudTransferControllerListener listener) {
        mContext = application;
        mContentDatabase = application.getContentDatabase();
        mTransferListener = listener;
        // Both sets are loaded here because setupContentQueue takes the resume path when the
        // download-in-progress flag is already set.
        mContentToResume = XTPreferences.getXTCloudContentLeftToTransfer(mContext);
        mPreviouslySelectedContent = XTPreferences.getXTCloudContentToTransfer(mContext);
    }

    public void initiateDownload() {
        mIsPaused = false;

        // An empty queue means nothing is set up yet, so the full token, list and keys chain runs;
        // after a pause the queue is not empty and the download continues directly.
        if (mContentInfoTransferQueue.isEmpty()) {
            retrieveContentList();
        } else {
            startDownloadForContent(mContentInfoTransferQueue.pop());
        }
        // setupContentQueue reads this flag to choose between a fresh selection and a resume.
        XTPreferences.setXTCloudDownloadInProgress(mContext, true);
    }

    @Override
    public void onContentTransferHandled(ContentChunkInformation contentInfo) {
        mNumberOfContentTypesLeftForDownload--;
        if (contentInfo == mCurrentContent) {
            mCurrentContent = null;
        }

        // The next download starts before the finished item is marked done or imported.
        if (!mContentInfoTransferQueue.isEmpty()) {
            startDownloadForContent(mContentInfoTransferQueue.pop());
        }

        boolean mediaTransfer =
                contentInfo.getContentType().isMediaContent() || contentInfo.getContentType()
                        .isDocumentContent();

        // Media and document content is finished right away, then the media database is refreshed;
        // every other type is finished later, when ImportController calls onImportDone or
        // onImportFailed.
        if (mediaTransfer) {
            contentFinished(contentInfo);
            FileUtil.updateMediaDatabaseForMediaDirectories(mContext);
        } else {
            mImportController.importContent(contentInfo);
        }

        // This only reports that all files are downloaded; full completion is reported from
        // contentFinished once mContentLeftList is empty.
        if (mNumberOfContentTypesLeftForDownload == 0) {
            mTransferListener.onAllTransferFilesTransferred();
        }
    }

    @Override
    public void onUnableToDownload(final ContentChunkInformation failedContent) {
        // Nothing is done until a connectivity result arrives; the listener is removed after an
        // unavailable or available result, and any other result leaves it registered to wait for
        // the next one.
        ConnectionMonitor.getInstance(mContext).addListener(new ConnectionMonitorListener() {
            @Override
            public void onConnectivityResult(ConnectionMonitorResult result) {
                switch (result) {
                    // With no internet the listener is removed and the failed item stays in
                    // mContentLeftList.
                    case RESULT_INTERNET_UNAVAILABLE:
                        break;
                    case RESULT_INTERNET_AVAILABLE_VIA_MOBILE:
                    case RESULT_INTERNET_AVAILABLE_VIA_WIFI:
                        // When internet is back the failed item is dropped, counted as handled and
                        // marked failed for its type, and then the restore either completes or
                        // moves to the next queued item.
                        mContentLeftList.remove(failedContent);
                        mNumberOfContentTypesLeftForDownload--;
                        mImportController.setTransferFailed(failedContent.getContentType());

                        if (mContentLeftList.isEmpty()) {
                            mTransferListener.onAllTransfersComplete();
                        } else {
                            if (!mContentInfoTransferQueue.isEmpty()) {
                                startDownloadForContent(mContentInfoTransferQueue.pop());
                            }
                        }
                        break;
                    default:
                        // Ignore other connection events.
                        return;
                }

                // Remove this listener.
                ConnectionMonitor.getInstance(mContext).removeListeners(this);
            }
        });
    }

    @Override
    public void onInsufficientStorageLeft() {
        TransferLog.w("Insufficient space left on device for content " + (mCurrentContent != null
                ? mCurrentContent.getContentName() : null));
        mTransferListener.onInsufficientStorageLeft();
    }

    @Override
    public void onTransferFailed() {
        mTransferListener.onContentTransferFailed(null);
    }

    public void cancel() {
        // The downloader and import controller exist only after the cloud keys arrive, so either
        // may still be null.
        if (mCloudContentDownloader != null) {
            mCloudContentDownloader.cancel();
        }

        if (mImportController != null) {
            mImportController.stopImportContent();
        }
    }

    public void pause() {
        mIsPaused = true;
        // The current item goes back to the head of the queue, so initiateDownload downloads it
        // again first.
        if (mCurrentContent != null) {
            // The currently downloading content should also be pushed
            mContentInfoTransferQueue.push(mCurrentContent);
            mCurrentContent = null;
        }

        if (mCloudContentDownloader != null) {
            mCloudContentDownloader.cancel();
        }
    }

    @Override
    public void onImportOnHold() {
        // Do nothing
    }

    @Override
    public void onImportRestoreProgress() {
        // Do nothing
    }

    @Override
    public void onImportDone(ContentInformation contentInformation) {
        // The item is marked done both through AppUtils and on the item itself, then it leaves the
        // remaining list.
        AppUtils.setContentTransferDone(contentInformation);
        contentInformation.markContentAsFinished();
        contentFinished(contentInformation);
    }

    @Override
    public void onImportFailed(ContentInformation contentInformation) {
        // A failed import still counts as finished, so the remaining list can empty and completion
        // is still reported.
        AppUtils.restartProperApplications(mContext);
        contentFinished(contentInformation);
    }

    @Override
    public void onImportCanceled() {
        AppUtils.restartProperApplications(mContext);
    }

    private void contentFinished(@Nullable ContentInformation contentInformation) {
        if (contentInformation != null) {
            TransferLog.d("Content finished: " + contentInformation.getContentType());

            // Removes every entry of the finished type and any null entries; i-- keeps the index
            // on the element that shifted down. For [A, B, A] finishing A: index 0 is removed
            // giving [B, A], B is kept, then A is removed, leaving [B].
            for (int i = 0; i < mContentLeftList.size(); ++i) {
                ContentChunkInformation contentInfo = mContentLeftList.get(i);
                if (contentInfo == null || contentInfo.getContentType() ==
                        contentInformation.getContentType()) {
                    mContentLeftList.remove(i--);
                }
            }

            if (mContentToResume.contains(contentInformation.getContentType().name())) {
                mContentToResume.remove(contentInformation.getContentType().name());
                // The set is copied before storing and rewritten only when it actually changed.
                XTPreferences
                        .setXTCloudContentLeftToTransfer(mContext, new HashSet<>(mContentToResume));
            }
        } else {
            // A null item clears everything that is left and stores an empty resume set, which
            // ends the restore.
            mContentLeftList.clear();
            mContentToResume.clear();
            XTPreferences.setXTCloudContentLeftToTransfer(mContext, new HashSet<>(mContentToResume));
        }

        TransferLog.d("Remaining content: " + mContentLeftList.toString());
        // Completion is reported through RestoreProgressManager with a delay rather than straight
        // to the listener.
        if (mContentLeftList.isEmpty()) {
            AppUtils.restartProperApplications(mContext);
            RestoreProgressManager.getInstance().delayedOnAllTransfersComplete(mTransferListener);
        }
    }

    /**
     * While paused the item goes back to the queue. Otherwise it blocks the calling thread for 1.5 s before every
     * download, and an interrupted sleep still goes on to download.
     */
    final void startDownloadForContent(ContentChunkInformation content) {
        if (!mIsPaused) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mCurrentContent = content;
            TransferLog.d("startDownloadForContent: " + mCurrentContent.getContentName());
            mCloudContentDownloader.startDownload(mCurrentContent);
        } else {
            // Pushed to the head so it is the first item taken when the download resumes.
            mContentInfoTransferQueue.push(content);
        }
    }

    /**
     * Chain: access token, content list, setupContentQueue, retrieveCloudKeys, first download. A
     * token failure is reported to the listener as a failed transfer.
     */
    private void retrieveContentList() {
        AccessTokenManager.getInstance(mContext)
                .requestAccessToken(
                    XTPreferences.getAccountName(mContext),
                    new RequestAccessDataListener() {
                        @Override
                        public void onAccessDataReceived(Object data) {
                            String accessToken = ((AccessToken) data).getTokenData();

                            CloudContentListRetriever.getInstance().retrieveContentList(
                                accessToken,
                                mContext,
                                false,
                                new CloudContentListRetrieverListener() {
                                    @Override
                                    public void onListRetrieved(List<ContentChunkInformation> contentList) {
                                        // The queue must be built before the keys are fetched,
                                        // because the key callback hands the queue to
                                        // ImportController and starts the first download.
                                        setupContentQueue(contentList);
                                        retrieveCloudKeys();
                                    }
                                });
                        }

                        @Override
                        public void onFailed(CloudAccessState state) {
                            mTransferListener.onContentTransferFailed(null);
                        }
                    });
    }

    final FileProgressListener getFileProgressListener() {
        return new FileProgressListener() {
            @Override
            public void onFileProgressUpdate(ContentInformation info) {
                if (mTransferListener != null) {
                    mTransferListener.onFileTransferProgress(info);
                }
            }
        };
    }

    /**
     * The map must hold "encryptionKey", whose UTF-8 bytes build the Encryption, and "signingKey".
     * A null map is logged and reported to the listener as a failed transfer.
     */
    final void retrieveCloudKeys() {
        new CloudKeysController(mContext, new CloudKeysListener() {
            @Override
            public void onCloudKeysRetrieved(Map<String, String> map) {
                if (null != map) {
                    Encryption encryption =
                            new Encryption(map.get("encryptionKey")
                                    .getBytes(Charset.forName("UTF-8")));

                    // Both the outer listener and this controller receive import callbacks; this
                    // controller needs them to call contentFinished.
                    mImportController = new ImportController(mContext, encryption);
                    mImportController.addImportListener(mTransferListener);
                    mImportController.addImportListener(CloudDownloadController.this);
                    // prepareForImport receives every queued item before the first one is popped.
                    mImportController
                            .prepareForImport(mContentInfoTransferQueue
                            .toArray(new IContentInformation[mContentInfoTransferQueue.size()]));
                    mCloudContentDownloader =
                            new CloudContentDownloader(mContext, mTransferListener,
                            getFileProgressListener(), CloudDownloadController.this,
                            map.get("signingKey"));
                    mCloudContentDownloader.setEncryption(encryption);

                    // An empty queue is reported as complete at once, since no download will ever
                    // call back.
                    if (mContentInfoTransferQueue.isEmpty()) {
                        TransferLog.e("Content info queue is empty, will not download content");
                        mTransferListener.onAllTransfersComplete();
                    } else {
                        startDownloadForContent(mContentInfoTransferQueue.pop());
                    }
                } else {
                    TransferLog.e("Cloud keys were null, will not download content");
                    mTransferListener.onContentTransferFailed(null);
                }
            }
        }).retrieveCloudKeys(true);
    }

    final void setupContentQueue(List<ContentChunkInformation> contents) {
        List<ContentInformation> trackedList =
                mContentDatabase.getContent(ContentDatabase.ObserverType.TRANSFER);

        if (Analytics.isEnabled()) {
            Analytics.getInstance().sendContentInformationData(trackedList);
            Analytics.getInstance().sendSDCardAnalytics();
        }

        if (XTPreferences.getXTCloudDownloadInProgress(mContext)) {
            TransferLog.d("Detected previously started download, resuming.");
            setupResume(contents);
        } else {
            for (ContentChunkInformation info : contents) {
                if (trackedList.contains(info) && info.isSelectedAndTransferable()) {
                    // Type names are added to the set loaded in the constructor, and both
                    // preferences are then written from it.
                    mPreviouslySelectedContent.add(info.getContentType().name());
                    mContentInfoTransferQueue.push(info);
                }
            }

            // The counter is set here for a fresh download.
            mNumberOfContentTypesLeftForDownload = mContentInfoTransferQueue.size();
            XTPreferences
                    .setXTCloudContentToTransfer(mContext, mPreviouslySelectedContent);
            XTPreferences.setXTCloudContentLeftToTransfer(mContext,
                    new HashSet<>(mPreviouslySelectedContent));
            // Read back from the preferences so mContentToResume holds the stored set and not the
            // selection set itself.
            mContentToResume = XTPreferences.getXTCloudContentLeftToTransfer(mContext);
        }

        // Reorders the queue by restore time and then moves home screen layout, settings and wifi
        // networks to the bottom, so they are downloaded after the rest.
        mContentInfoTransferQueue = (LinkedList<ContentChunkInformation>) new ContentInformationSorter(mContentInfoTransferQueue).sortContentByRestoreTime(mContext)
                .putContentAtBottom(Content.HOME_SCREEN_LAYOUT)
                .putContentAtBottom(Content.SETTINGS)
                .putContentAtBottom(Content.WIFI_NETWORKS)
                .getList();

        // Taken after sorting and before any pop, so it holds every item of this restore.
        mContentLeftList = new ArrayList<>(mContentInfoTransferQueue);

        setSelectedForTransferState(mContext, mContentInfoTransferQueue);
    }

    /**
     * Types still named in mContentToResume are queued again; types chosen earlier but no longer
     * left are marked finished and saved to the database; every other type is deselected.
     */
    private void setupResume(List<ContentChunkInformation> contents) {
        for (ContentChunkInformation info : contents) {
            if (mContentToResume.contains(info.getContentType().name())) {
                mContentInfoTransferQueue.push(info);
            }
            else {
                if (mPreviouslySelectedContent.contains(info.getContentType().name())) {
                    info.setSelectedForTransfer(true);
                    info.markContentAsFinished();
                    mContentDatabase.updateContent(ContentDatabase.ObserverType.TRANSFER, info);
                }
                else {
                    info.setSelectedForTransfer(false);
                }
            }
        }
        // On resume the counter covers only the requeued items.
        mNumberOfContentTypesLeftForDownload = mContentInfoTransferQueue.size();
    }

    private void setSelectedForTransferState(Context context,
                                             LinkedList<ContentChunkInformation> mContentInfoTransferQueue) {
        // Bit field of the selected content types, keyed by content type id
        int selectedForTransferState = 0;
        for (ContentInformation contentInfo : mContentInfoTransferQueue) {
            switch (contentInfo.getContentType().getID()) {
                case 0:
                    selectedForTransferState |= 2;
                    break;
                case 1:
                    selectedForTransferState |= 4;
                    break;
                case 6:
                    selectedForTransferState |= 1;
                    break;
                case 7:
                    selectedForTransferState |= 8;
                    break;
                case 15:
                    selectedForTransferState |= 0x10;
                    break;
                default:
                    // Ignore other contents
            }
        }
        XTPreferences.setSelectedForTransferState(context, selectedForTransferState);
    }
}
