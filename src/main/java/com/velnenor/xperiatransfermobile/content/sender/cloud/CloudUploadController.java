/*
 * Runs a whole cloud upload, one content item at a time. The constructor requests an access token,
 * whose callbacks load the current cloud listing into remoteItems, and restores pending, selected
 * and used-storage state from preferences. start then either uploads a new information file and
 * stores its formatted id, or reuses the stored one, before loading upload keys. onKeys creates
 * the CloudUploader and builds the ordered queue, and uploadNext pops items from it one by one.
 * Each finished item reported through onItemAdded adds to stored usage, leaves the pending set and
 * triggers the next upload until the queue is empty.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthException;
import com.velnenor.xperiatransfermobile.communication.cloud.CloudTransfer;
import com.velnenor.xperiatransfermobile.communication.cloud.TokenManager;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentObservers.ContentEvent;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.TransferObserver;
import com.velnenor.xperiatransfermobile.content.cloud.CloudKeyLoader;
import com.velnenor.xperiatransfermobile.content.cloud.CloudKeysListener;
import com.velnenor.xperiatransfermobile.content.cloud.deletion.CloudContentDeleter;
import com.velnenor.xperiatransfermobile.content.ContentController.ContentRestoreListener;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.BackupDateFormatter;
import com.velnenor.xperiatransfermobile.util.ContentCallback;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.TransferQueue;
import com.velnenor.xperiatransfermobile.util.metadata.InformationFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This controller orchestrates the upload of content to the cloud.
 */
public class CloudUploadController implements TransferObserver, CloudKeysListener {
    UploadListener listener;
    TransferApplication application;
    private LinkedList<ContentItem> pendingContents = new LinkedList<>();
    private ContentRestoreListener transferListener;
    private CloudUploader uploader;
    private ContentItem currentContent;
    private String cloudInfoId;
    /**
     * Bytes counted as used cloud storage. It is restored from preferences, stored again after
     * each finished item, and compared with storageLimit before each upload.
     */
    private long uploadedBytes;
    private long storageLimit;
    /**
     * Maps content type names to file lists from the cloud listing. It is filled by
     * CloudListCallback and passed to CloudUploader in onKeys.
     */
    HashMap<String, List<String>> remoteItems = new HashMap<>();
    /**
     * Content type names still to upload, kept in preferences; an empty set at start means a new
     * upload.
     */
    private Set<String> pendingNames = new HashSet<>();
    /**
     * All type names picked for this upload; on resume it separates already uploaded items from
     * unselected ones.
     */
    private Set<String> selectedNames = new HashSet<>();
    /**
     * Set by cancel and cleared by resume; while set, onItemAdded does not advance the queue.
     */
    private boolean cancelled = false;
    private ContentObservers contentManager;

    /**
     * Constructor.
     * @param application
     */
    public CloudUploadController(TransferApplication application) {
        this.application = application;
        // The token result arrives through CloudInfoCallback, which loads the listing into
        // remoteItems.
        fetchCloudInfo();
        pendingNames = AppPreferences.getXtcloudContentLeft(this.application);
        selectedNames = AppPreferences.getXtcloudContentToTransfer(this.application);
        uploadedBytes = AppPreferences.getXtcloudUsedCloudStorage(this.application);
        storageLimit = AppPreferences.loadAccessToken(this.application).getMaxSize();
    }

    public void setTransferListener(ContentRestoreListener transferListener) {
        this.transferListener = transferListener;
    }

    /**
     * Start the upload procedure.
     */
    public void start() {
        // An empty pending set means no upload is left over, so a new information file is created
        // and uploaded first. Otherwise the stored id is reused and keys are reloaded with a
        // forced refresh.
        if (pendingNames.isEmpty()) {
            createInfoFile();
        } else {
            cloudInfoId = AppPreferences.getXtcloudExpirationDate(application);
            startUploadTask(true);
        }
    }

    /**
     * Stop an already running upload procedure.
     */
    public void cancel() {
        // Before onKeys has created the uploader, there is nothing to stop and the flag stays
        // unset.
        if (uploader != null) {
            cancelled = true;
            uploader.cancelUpload();
        }
    }

    /**
     * Add upload listener.
     * @param listener
     */
    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * Remove upload listener.
     */
    public void removeListener() {
        listener = null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.velnenor.xperiatransfermobile.content.TransferObserver#onItemAdded(com.velnenor.xperiatransfermobile
     * .content.FileContentItem)
     */
    @Override
    public void onItemAdded(FileContentItem item) {
        // skip when cancelled or when the current item isn't done yet
        if (cancelled || (currentContent != null && !currentContent.isTransferDone())) {
            // Events that arrive while the current item is still transferring, or after cancel, do
            // not advance the queue.
            return;
        }
        uploadedBytes += currentContent.getSizeTotal();
        AppPreferences.setXtcloudUsedCloudStorage(application, uploadedBytes);

        // Removing the finished type name and storing the set lets a resumed upload skip that item
        // in filterQueue.
        if (!pendingNames.isEmpty() && currentContent.isTransferDone()) {
            pendingNames.remove(currentContent.getContentType().name());
            AppPreferences.setXtcloudContentLeft(application, pendingNames);
        }

        if (pendingContents.isEmpty()) {
            if (listener != null) {
                listener.cancel();
            }
        } else {
            if (listener != null) {
                // element only peeks; uploadNext pops that same item.
                listener.onItemStarted(pendingContents.element());
            }
            uploadNext(pendingContents);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.velnenor.xperiatransfermobile.content.TransferObserver#onItemRemoved(com.velnenor.xperiatransfermobile
     * .content.FileContentItem)
     */
    @Override
    public void onItemRemoved(FileContentItem item) {

    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.xperiatransfermobile.content.TransferObserver#onStart()
     */
    @Override
    public void onStart() {

    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.xperiatransfermobile.content.TransferObserver#onStop()
     */
    @Override
    public void onStop() {
        if (listener != null) {
            // A stopped transfer is reported as a failure with no specific item.
            listener.onItemFailed(null);
        } else {
            TransferLogger.error("Missing listener, unable to notify.");
            TransferAnalytics.getInstance().trackEvent("Dev", "exception",
                    "CloudUploadController.onTransferFailed() Missing listener");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.xperiatransfermobile.content.cloud.CloudKeysListener#onKeys(java.util.Map)
     */
    @Override
    public void onKeys(Map<String, String> keys) {
        // With null keys nothing is created and no listener is told.
        if (keys != null) {
            uploader = new CloudUploader(application, keys, remoteItems);
            uploader.setListener(this);
            uploader.setCallback(transferListener);
            prepareContentList();
        }
    }

    public void resume() {
        if (uploader != null) {
            cancelled = false;
            // The existing uploader and queue are kept; only a missing uploader leads back to
            // start.
            uploader.restartUpload();
        } else {
            start();
        }
    }

    /**
     * Fetch cloud upload keys; the result is delivered to onKeys.
     * @param isForceRefresh passed on to the key loader.
     */
    private void startUploadTask(boolean isForceRefresh) {
        // The loader reports back through onKeys on this controller.
        new CloudKeyLoader(application, this).loadKeys(isForceRefresh);
    }

    /**
     * Builds queue of content items available for upload.
     */
    private void prepareContentList() {
        // contentManager is first assigned here, and filterQueue and uploadNext both use it, so
        // they run only after keys have arrived.
        contentManager = application.getContentStore();
        List<ContentItem> list = contentManager.getItems(ContentEvent.EXTRACTION);
        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance().trackContentItems(list);
            TransferAnalytics.getInstance().reportDefaultSdcardStatus();
        }

        // The in-progress flag, set below when a fresh queue is built, marks this as a resumed
        // upload, which filterQueue handles.
        if (AppPreferences.isXtcloudUploadInProgress(application)) {
            filterQueue(list);
        } else {
            for (ContentItem item : list) {
                if (item.isSelectedAndMatching()) {
                    selectedNames.add(item.getContentType().name());
                    // push inserts at the head, so selected items are queued in reverse list order
                    // before the TransferQueue step.
                    pendingContents.push(item);
                }
            }
            AppPreferences.setXtcloudContentToTransfer(application, selectedNames);
            AppPreferences.setXtcloudContentLeft(application, new HashSet<String>(selectedNames));
            pendingNames = AppPreferences.getXtcloudContentLeft(application);
            AppPreferences.setXtcloudUploadInProgress(application, true);

            // APPLICATION_DATA is passed to moveToFront and WIFI_NETWORKS to moveToBack, and the
            // result replaces the queue.
            pendingContents = (LinkedList<ContentItem>) new TransferQueue(pendingContents)
                    .initAll(application).moveToFront(ContentType2.APPLICATION_DATA)
                    .moveToBack(ContentType2.WIFI_NETWORKS).getItems();
            uploadNext(pendingContents);
        }
    }

    /**
     * Fetch only missing content items from the extraction queue.
     * @param list
     */
    private void filterQueue(List<ContentItem> list) {
        for (ContentItem item : list) {
            if (pendingNames.contains(item.getContentType().name())) {
                pendingContents.push(item);
            } else if (selectedNames.contains(item.getContentType().name())) {
                // selected earlier and already uploaded
                item.setEnabled(true);
                // Selected before but no longer pending means it was already uploaded, so it is
                // shown as finished instead of queued.
                item.markFinished();
                contentManager.addItem(ContentEvent.EXTRACTION, item);
            } else {
                // Items never selected are disabled and not queued.
                item.setEnabled(false);
            }
        }

        pendingContents = (LinkedList<ContentItem>) new TransferQueue(pendingContents).initAll(application)
                .moveToFront(ContentType2.APPLICATION_DATA).moveToBack(ContentType2.WIFI_NETWORKS).getItems();
        uploadNext(pendingContents);
    }

    /**
     * Create and upload the informationfile.
     */
    private void createInfoFile() {
        File infoFile = InformationFile.createInformationFile(application);
        // A missing information file stops setup before any token is requested.
        if (infoFile == null) {
            TransferLogger.error("Failed to create information file");
            listener.onUploadSetupFailed();
        } else {
            TokenManager.getInstance(application).requestToken(
                    AppPreferences.getAccountName(application), new InfoFileCreationCallback(this, infoFile));
        }
    }

    /**
     * Start the upload of the next item
     * @param items
     */
    private void uploadNext(LinkedList<ContentItem> items) {
        if (!items.isEmpty()) {
            ContentItem item = items.pop();
            // currentContent is the item onItemAdded later checks for completion and counts toward
            // used storage.
            currentContent = item;
            contentManager.addItem(ContentEvent.EXTRACTION, item);
            // check if storage limit has been exceeded
            if (uploadedBytes + item.getSizeTotal() < storageLimit) {
                // The upload starts only if the total stays strictly below the limit. With 600
                // bytes used, a limit of 1000 and a 400-byte item, 1000 is not below 1000, so
                // handleStorageLimit runs instead.
                uploader.startUpload(item, createUploadCallback());
            } else {
                handleStorageLimit(item);
            }
        } else {
            if (listener != null) {
                listener.cancel();
            }
        }
    }

    private void handleStorageLimit(ContentItem item) {
        TransferLogger.debug("Cloud storage limit has been reached");
        // CloudTransfer's pending task runs first, then this item's content type is sent for
        // deletion from the cloud. StorageLimitCallback then ends the session through the
        // listener.
        CloudTransfer.runPendingTask();
        CloudContentDeleter.getInstance().
            deleteFromCloud(application, new StorageLimitCallback(this, item), item.getContentType().name());
    }

    /**
     * Create a callback for content upload events.
     * @return the newly created callback
     */
    private ContentCallback createUploadCallback() {
        return new ContentExtractionCallback(this);
    }

    /**
     * Request the access token and load the current cloud content listing.
     */
    private void fetchCloudInfo() {
        TokenManager.getInstance(application)
                .requestToken(AppPreferences.getAccountName(application), new CloudInfoCallback(this));
    }

    /**
     * AsyncTask to upload information metadata file to cloud.
     */
    class InfoFileUploadTask extends AsyncTask<File, Integer, String> {
        private String accountName;

        public InfoFileUploadTask(String accountName) {
            this.accountName = accountName;
        }

        @Override
        protected String doInBackground(File... params) {
            // Runs on a background thread. The id, or null after a logged IOException or
            // AuthException, goes to onPostExecute on the main thread.
            return uploadInfoFile(params);
        }

        @Override
        protected void onPostExecute(String mediaId) {
            onInfoIdReceived(mediaId);
        }

        protected String uploadInfoFile(File... params) {
            String id = null;
            try {
                // InfoFileCreationCallback constructs this task with the access token, so that
                // value is what arrives here as accountName.
                id = CloudTransfer.uploadInfoFile(params[0], application, accountName);
            } catch (IOException e) {
                TransferLogger.error("Error uploading information file", e);
            } catch (AuthException e) {
                TransferLogger.error("Invalid access token", e);
            }
            return id;
        }

        protected void onInfoIdReceived(String mediaId) {
            if (!TextUtils.isEmpty(mediaId)) {
                // A non-empty id is stored in formatted form so that a later start with pending
                // items reuses it. Keys are then loaded without a forced refresh.
                cloudInfoId = BackupDateFormatter.formatExpiryDate(mediaId);
                AppPreferences.setXtcloudExpirationDate(application, cloudInfoId);
                startUploadTask(false);
            } else if (listener != null) {
                listener.onUploadSetupFailed();
            }
        }
    }
}
