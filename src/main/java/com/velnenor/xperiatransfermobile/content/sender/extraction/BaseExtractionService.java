/*
 * Hosts an ExtractionManager inside an Android service. It turns the manager's callbacks into
 * TransferStatus updates for a ContentRestoreListener and records the items in the application's
 * shared ContentObservers store. Clients get this instance through ExtractionBinder and set the
 * listener; startExtraction then builds the manager, publishes its placeholder items and starts
 * it. When a home layout item exists, publishing waits until HomeLayoutCallback returns the
 * layout. A contentId above -1 switches to single-type mode, where each item is reported as it
 * finishes instead of as one list at the end. Once stopped is set, no further notifications reach
 * the listener.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction;

import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.cloud.CloudStatusListener;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.List;

/**
 * This service hosts the
 * {@link com.velnenor.xperiatransfermobile.content.sender.extraction.ExtractionManager}.
 *
 */
public class BaseExtractionService extends Service implements ExtractionManager.ExtractionListener {

    private final IBinder binder = new ExtractionBinder(this);

    private ExtractionManager extractionManager;

    private ContentController.ContentRestoreListener listener;

    private CloudStatusListener cloudCallback;

    /**
     * Set by cancel; once it is true, notifyListener and notifyListenerItem drop every update.
     */
    protected boolean stopped;

    /**
     * -1 means full extraction. Any value above it is a content type id that selects single-type
     * mode, as tested by hasContentId.
     */
    protected int contentId = -1;

    private ContentObservers resultStore;

    /**
     * Set the listener.
     *
     * @param listener {@link com.velnenor.xperiatransfermobile.content.ContentController.ContentRestoreListener}
     */
    public void setListener(ContentController.ContentRestoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        cloudCallback.onFinished();
    }

    public void setCloudCallback(CloudStatusListener cloudCallback) {
        this.cloudCallback = cloudCallback;
    }

    @Override
    public IBinder onBind(Intent intent) {
        TransferLogger.info("Binding to BaseExtractionService");
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching keeps a still-running extraction task from calling into this destroyed
        // service, because the manager checks its listener for null before each callback.
        if (extractionManager != null) {
            extractionManager.removeListener(this);
        }
        TransferApplication.trackContext(this);
    }

    /**
     * Cancels the transfer.
     */
    public void cancel() {
        // This is set before anything is cancelled, so nothing raised by the cancellation itself
        // is forwarded to the listener.
        stopped = true;
        if (extractionManager != null) {
            extractionManager.cancel();
        } else {
            onTransferError(ExtractionManager.ExtractionOutcome.ERROR);
        }
    }

    @Override
    public void onExtractionDone() {
        // In single-type mode each item was already sent as EXTRACTION_DONE from onItemExtracted,
        // so the bulk list is sent only in full mode.
        if (!hasContentId()) {
            notifyListener(TransferStatus.EXTRACTION_DONE,
                    resultStore.getItems(ContentObservers.ContentEvent.EXTRACTION));
        }
    }

    @Override
    public void onExtractionCanceled() {
        notifyListener(TransferStatus.EXTRACTION_CANCELED, null);
    }

    @Override
    public void onItemExtracted(ContentItem item) {
        // An item is enabled only if it has a positive progress count and a non-local content
        // type; an item with a count of 0 stays disabled whatever its type.
        item.setEnabled(item.getProgressCount() > 0 && !item.getContentType().isLocal());
        item.setState(PermissionUtil.getPermissionState(this, item.getContentType()));
        resultStore.addItem(ContentObservers.ContentEvent.EXTRACTION, item);
        if (hasContentId()) {
            notifyListenerItem(TransferStatus.EXTRACTION_DONE, item);
        }
    }

    private boolean hasContentId() {
        return contentId > -1;
    }

    @Override
    public void onTransferError(ExtractionManager.ExtractionOutcome outcome) {
        notifyListener(TransferStatus.EXTRACTION_FAILED, null);
    }

    @Override
    public void onItemInProgress(ContentItem item) {
        resultStore.addItem(ContentObservers.ContentEvent.EXTRACTION, item);
        notifyListenerItem(TransferStatus.EXTRACTION_IN_PROGRESS, item);
    }

    /**
     * Creates and starts
     * {@link com.velnenor.xperiatransfermobile.content.sender.extraction.ExtractionManager}.
     *
     * @param appEncryption The {@link AppEncryption} to use.
     */
    protected void startExtraction(AppEncryption appEncryption) {
        // The store must be assigned before any callback can arrive, because every callback writes
        // into it.
        resultStore = ((TransferApplication) getApplication()).getContentStore();

        HomeTransferManager.doPrepareHomeTransfer(this);

        if (hasContentId()) {
            extractionManager =
                    new ExtractionManager(this, appEncryption, DeviceManager.getAvailableApps(getApplicationContext()),
                            contentId);
        } else {
            extractionManager =
                    new ExtractionManager(this, appEncryption, DeviceManager.getAvailableApps(getApplicationContext()), null, null, null);
        }

        // These are placeholder items, one per extractor, and they exist before extraction starts.
        List<ContentItem> contentItems = extractionManager.collectResults();
        final ContentItem homeLayoutItem = findHomeLayout(contentItems);
        // Reporting is deferred here. HomeLayoutCallback attaches the layout JSON and then calls
        // reportItems, so extraction starts only after the home dimensions arrive.
        if (homeLayoutItem != null) {
            HomeTransferManager.getHomeDimensions(
                    this,
                    new HomeLayoutCallback(this,
                            homeLayoutItem,
                            contentItems),
                    true,
                    "com.velnenor.xperiatransfermobile.ShortcutIconProvider");

        } else {
            reportItems(contentItems);
        }
    }

    void reportItems(List<ContentItem> contentItems) {
        resultStore.addItems(ContentObservers.ContentEvent.EXTRACTION, contentItems);
        notifyListener(TransferStatus.EXTRACTION_IN_PROGRESS, null);
        // The listener is attached before start so that no callback from the background task is
        // missed.
        extractionManager.setListener(this);
        extractionManager.start();
    }

    private void notifyListener(TransferStatus status, List<ContentItem> items) {
        TransferLogger.debug("BaseExtractionService " + status);

        if (listener != null && !stopped) {
            listener.onStateChanged(status, items);
        }
    }

    protected void notifyListenerItem(TransferStatus status, ContentItem item) {
        TransferLogger.debug("BaseExtractionService " + status);

        if (listener != null && !stopped) {
            listener.onStateChanged(status, item);
        }
    }

    /**
     * Returns the first HOME_SCREEN_LAYOUT item, or null when the list has none.
     */
    private ContentItem findHomeLayout(List<ContentItem> items) {
        for (ContentItem item : items) {
            if (item.getContentType() == ContentType2.HOME_SCREEN_LAYOUT) {
                return item;
            }
        }
        return null;
    }

}
