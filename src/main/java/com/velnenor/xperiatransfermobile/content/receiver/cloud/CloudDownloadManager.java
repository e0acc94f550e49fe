/*
 * Drives a cloud download on the receiving device. start() either resumes the queue or asks for a
 * token, which leads through KeysResponseHandler and ContentListHandler to prepareContent() and
 * then to CloudKeysHandler, which creates the importer and chunk downloader and starts the first
 * item. Each downloaded item returns through onItemAdded(), which starts the next queued item and
 * finishes or imports this one. The queue, the pending list and a countdown track progress in
 * memory, while the type names still left are saved to preferences so a later manager can resume.
 */
package com.velnenor.xperiatransfermobile.content.receiver.cloud;

import android.content.Context;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.cloud.TokenManager;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.TransferObserver;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ContentImportManager;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.cloud.CloudChunkDownloader;
import com.velnenor.xperiatransfermobile.content.cloud.CloudKeyLoader;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadListener;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.AppHelper;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.ContentCallback;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.TransferQueue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CloudDownloadManager implements TransferObserver,
        ImportListener {

    Context context;
    ContentImportManager importer;
    UploadListener callback;
    CloudChunkDownloader importTask;
    /**
     * Set from the queue size in prepareContent() and lowered by onItemAdded() and
     * NetworkStateListener; onItemAdded() reports all items transferred when it reaches zero.
     */
    int remainingCount;
    /**
     * Items whose import is not finished: finishContent() removes entries by content type,
     * NetworkStateListener removes a single item, and an empty list ends the transfer.
     */
    List<FileContentItem> pendingContent;
    /**
     * pop() and push() both work at the front, so an item pushed back by suspend() or
     * startDownload() is the next one started.
     */
    LinkedList<FileContentItem> contentQueue = new LinkedList<>();
    private FileContentItem currentContent;
    private ContentObservers transferStore;
    private Set<String> pendingNames;
    /**
     * Type names still left, copied to preferences after each change; pendingNames holds every
     * type chosen for the transfer.
     */
    private Set<String> startedNames;
    /**
     * Set by suspend() and cleared by start(); while set, startDownload() re-queues items instead
     * of downloading them.
     */
    private boolean cancelled = false;


    /**
     * Both name sets are read from preferences here, so a manager built after a restart sees the
     * earlier progress.
     */
    public CloudDownloadManager(TransferApplication application,
            UploadListener importListener) {
        this.context = application;
        this.transferStore = application.getContentStore();
        this.callback = importListener;
        startedNames = AppPreferences.getXtcloudContentLeft(this.context);
        pendingNames = AppPreferences.getXtcloudContentToTransfer(this.context);
    }

    /**
     * A non-empty queue means content was already prepared, as after suspend(), so the next item
     * is downloaded directly; otherwise the token, list and key chain starts from scratch.
     */
    public void start() {
        cancelled = false;
        if (!contentQueue.isEmpty()) {
            startDownload(contentQueue.pop());
        } else {
            requestContentList();
        }
        AppPreferences.setXtcloudDownloadInProgress(context, true);
    }

    /**
     * The next queued item starts before this one is handled, so downloading continues while the
     * importer works.
     */
    @Override
    public void onItemAdded(FileContentItem newItem) {
        remainingCount--;
        if (newItem == currentContent) {
            currentContent = null;
        }
        if (!contentQueue.isEmpty()) {
            startDownload(contentQueue.pop());
        }
        // Media and documents count as finished on arrival, followed by a background cleanup;
        // other types need the importer from CloudKeysHandler and finish later in onImportDone()
        // or onImportFailed().
        if (newItem.getContentType().isMedia() || newItem.getContentType().isDocuments()) {
            this.finishContent(newItem);
            StorageFileUtils.runAsyncCleanup(context);
        } else {
            importer.importContent(newItem);
        }
        if (remainingCount == 0) {
            callback.onAllItemsTransferred();
        }

    }

    @Override
    public void onItemRemoved(FileContentItem content) {
        // The item is not retried; a NetworkStateListener waits for connectivity, then drops the
        // item and moves on.
        ConnectionMonitor.getInstance(context).addListener(new NetworkStateListener(this, content));

    }

    /**
     * Reports lack of storage to the callback, logging the type being downloaded, or null when
     * none is.
     */
    @Override
    public void onStart() {
        TransferLogger.warn("Insufficient space left on device for content " + (currentContent != null
                ? currentContent.getTypeName() : null));
        callback.onNotEnoughSpace();
    }

    @Override
    public void onStop() {
        callback.onItemFailed(null);
    }

    /**
     * Stops the running download and imports but leaves currentContent and the queue unchanged,
     * unlike suspend().
     */
    public void pause() {
        if (importTask != null) {
            importTask.cancel();
        }
        if (importer != null) {
            importer.cancelImports();
        }
    }

    /**
     * The item in progress goes back to the front of the queue, so it is downloaded again first
     * once start() clears the flag.
     */
    public void suspend() {
        cancelled = true;
        if (currentContent != null) {
            contentQueue.push(currentContent);
            currentContent = null;
        }
        if (importTask != null) {
            importTask.cancel();
        }
    }

    @Override
    public void onImportDone(ContentItem item) {
        AppHelper.forceStopForItem(item);
        item.markFinished();
        this.finishContent(item);
    }

    @Override
    public void onImportFailed(ContentItem item) {
        AppHelper.restartMarkedApps(context);
        this.finishContent(item);
    }

    @Override
    public void onImportCanceled() {
        AppHelper.restartMarkedApps(context);
    }

    /**
     * Marks one content type as done, or every type when item is null.
     */
    private void finishContent(ContentItem item) {
        if (item != null) {
            TransferLogger.debug("Content finished: " + item.getContentType());
            // i-- after a removal keeps the index on the element that shifted into the freed slot.
            // Pending [PHOTOS, MUSIC, PHOTOS] with a finished PHOTOS item leaves [MUSIC]; null
            // entries are removed as well.
            for (int i = 0; i < pendingContent.size(); i++) {
                FileContentItem content = pendingContent.get(i);
                if (content == null || content.getContentType() == item.getContentType()) {
                    pendingContent.remove(i--);
                }
            }
            if (startedNames.contains(item.getContentType().name())) {
                startedNames.remove(item.getContentType().name());
                AppPreferences.setXtcloudContentLeft(context, new HashSet<>(startedNames));
            }
        } else {
            pendingContent.clear();
            startedNames.clear();
            AppPreferences.setXtcloudContentLeft(context, new HashSet<>(startedNames));
        }
        TransferLogger.debug("Remaining content: " + pendingContent.toString());
        // With nothing pending, marked apps are restarted and the callback is handed to the
        // progress tracker for restore.
        if (pendingContent.isEmpty()) {
            AppHelper.restartMarkedApps(context);
            TransferProgressTracker.getInstance().setRestoreCallback(callback);
        }
    }

    /**
     * After suspend() the item goes back to the queue. importTask must already be set by
     * CloudKeysHandler. The sleep blocks the calling thread for 1.5 s before each download.
     */
    void startDownload(FileContentItem content) {
        if (!cancelled) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.currentContent = content;
            TransferLogger.debug("startDownloadForContent: " + currentContent.getTypeName());
            importTask.startDownload(currentContent);
        } else {
            contentQueue.push(content);
        }
    }

    private void requestContentList() {
        TokenManager tk = TokenManager.getInstance(context);
        tk.requestToken(AppPreferences.getAccountName(context), new KeysResponseHandler(this));
    }

    final ContentCallback newListener() {
        return new ContentUpdateListener(this);
    }

    final void loadContentList() {
        new CloudKeyLoader(context, new CloudKeysHandler(this)).loadKeys(true);
    }

    /**
     * Called by ContentListHandler before the keys are loaded, so CloudKeysHandler finds the queue
     * filled.
     */
    void prepareContent(List<FileContentItem> items) {
        List<ContentItem> alreadyImported = transferStore.getItems(ContentObservers.ContentEvent.TRANSFER);
        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance().trackContentItems(alreadyImported);
            TransferAnalytics.getInstance().reportDefaultSdcardStatus();
        }
        // A download already marked in progress with types left rebuilds the queue from the saved
        // name sets (the flag alone is set by DOWNLOADING before this runs). A fresh one saves the
        // chosen types as both pending and left.
        if (AppPreferences.isXtcloudDownloadInProgress(context) && !startedNames.isEmpty()) {
            TransferLogger.debug("Detected previously started download, resuming.");
            resumeContent(items);
            remainingCount = contentQueue.size();
        } else {
            for (FileContentItem item : items) {
                // A fresh download queues only items already in the store's TRANSFER list that are
                // selected and matching.
                if (alreadyImported.contains(item) && item.isSelectedAndMatching()) {
                    pendingNames.add(item.getContentType().name());
                    // push() adds at the front, so the queue holds the items in reverse order
                    // until the reordering below.
                    contentQueue.push(item);
                }
            }
            remainingCount = contentQueue.size();
            AppPreferences.setXtcloudContentToTransfer(context, pendingNames);
            AppPreferences.setXtcloudContentLeft(context, new HashSet<>(pendingNames));
            startedNames = AppPreferences.getXtcloudContentLeft(context);
        }
        // Both paths pass through the same TransferQueue reordering for the home screen layout,
        // settings and Wi-Fi network types.
        contentQueue = (LinkedList<FileContentItem>) new TransferQueue(contentQueue).initAll(context)
                .moveToBack(ContentType2.HOME_SCREEN_LAYOUT)
                .moveToBack(ContentType2.SETTINGS)
                .moveToBack(ContentType2.WIFI_NETWORKS)
                .getItems();
        pendingContent = new ArrayList<>(contentQueue);
        storeContentFlags(context, contentQueue);
    }

    /**
     * With saved to-transfer {A, B} and left {B}, an item of type B is queued again, type A is
     * enabled, marked finished and stored as already transferred, and any other type is disabled.
     */
    private void resumeContent(List<FileContentItem> items) {
        for (FileContentItem item : items) {
            if (startedNames.contains(item.getContentType().name())) {
                contentQueue.push(item);
            } else {
                if (pendingNames.contains(item.getContentType().name())) {
                    item.setEnabled(true);
                    item.markFinished();
                    transferStore.addItem(ContentObservers.ContentEvent.TRANSFER, item);
                } else {
                    item.setEnabled(false);
                }
            }
        }
    }

    /**
     * One bit per known type id, others ignored: items with ids 0 and 7 give 2 | 8 = 10, and
     * repeated ids change nothing.
     */
    private void storeContentFlags(Context context, LinkedList<FileContentItem> items) {
        int flags = 0;
        for (ContentItem item : items) {
            switch (item.getContentType().getTypeId()) {
                case 0 :
                    flags |= 2;
                    break;
                case 1 :
                    flags |= 4;
                    break;
                case 6 :
                    flags |= 1;
                    break;
                case 7 :
                    flags |= 8;
                    break;
                case 15 :
                    flags |= 0x10;
                    break;
                default :
            }
        }
        AppPreferences.setSelectedForTransferState(context, flags);
    }

    @Override
    public void onRestoreProgressChanged() {
        // Nothing to do for cloud download
    }
}
