/*
 * Runs a content extraction as an Android service. A start command launches a cloud start task.
 * When the cloud keys arrive, the service builds an encryption key and runs an extraction task,
 * either over one content id or over all content. Extracted items go into the application's shared
 * content store, and status events go to a UI listener. Control flows from onStartCommand through
 * onCloudKeysReceived and startExtraction, optionally through the home dimensions callback, to the
 * task's callbacks. The cancelled flag mutes every status notification until the next start
 * command.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.cloud;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentCategory;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentSourceType;
import com.velnenor.xperiatransfermobile.content.ContentStore;
import com.velnenor.xperiatransfermobile.content.PairingListener;
import com.velnenor.xperiatransfermobile.content.TransferEvent;
import com.velnenor.xperiatransfermobile.content.encryption.EncryptionKey;
import com.velnenor.xperiatransfermobile.content.cloud.CloudStartTask;
import com.velnenor.xperiatransfermobile.content.cloud.CloudExtractionListener;
import com.velnenor.xperiatransfermobile.content.cloud.CloudSource;
import com.velnenor.xperiatransfermobile.content.sender.extraction.ExtractionError;
import com.velnenor.xperiatransfermobile.content.sender.extraction.ExtractionTask;
import com.velnenor.xperiatransfermobile.content.sender.extraction.ExtractionTaskHandler;
import com.velnenor.xperiatransfermobile.util.ContentPathResolver;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * A {@link Service} class for extracting content to the sending side.
 */
public class ExtractionService extends Service implements CloudExtractionListener,
        ExtractionTaskHandler {

    private ExtractionTask extractionTask;

    private ContentStore contentStore;

    /**
     * Released in onTaskRemoved without a null check, so setCloudSource must be called before the
     * task can be removed.
     */
    private CloudSource cloudSource;

    private final IBinder binder = new ExtractionBinder(this);

    private PairingListener statusListener;

    /**
     * Set by cancelExtraction and cleared by each start command; while true, both notify methods
     * only log.
     */
    private boolean cancelled;

    /**
     * -1 means all content is extracted; a value of zero or above selects the single-content
     * ExtractionTask constructor.
     */
    private int contentId = -1;

    /**
     * Set UI {@link PairingListener} to receive status updates
     * @param listener the listener
     */
    public void setStatusListener(PairingListener listener) {
        statusListener = listener;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        cloudSource.release();
    }

    public void setCloudSource(CloudSource cloudSource) {
        this.cloudSource = cloudSource;
    }

    @Override
    public IBinder onBind(Intent intent) {
        TransferLogger.debug("Binding to ExtractionService");
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both fields are reset so that a previous command's id or cancellation does not leak into
        // this run.
        contentId = -1;
        cancelled = false;
        if (intent != null) {
            contentId = intent.getIntExtra("contentId", -1);
        }

        // Passes true when no id was given; for example, an intent without a "contentId" extra
        // leaves -1, giving start(true).
        new CloudStartTask(this, this).start(contentId == -1);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (extractionTask != null) {
            extractionTask.detach(this);
        }
    }

    /**
     * Cancels the running extraction task.
     */
    public void cancelExtraction() {
        // The flag is set first, so the error reported below for a not-yet-created task is also
        // filtered out by notifyStatusList and only logged.
        cancelled = true;
        if (extractionTask != null) {
            extractionTask.cancel();
        } else {
            onExtractionError(ExtractionError.ERROR);
        }
    }

    @Override
    public void onExtractionDone() {
        notifyStatusList(TransferEvent.EXTRACTION_DONE,
                contentStore.getItems(ContentSourceType.EXTRACTION));
    }

    @Override
    public void onExtractionCleared() {
        notifyStatusList(TransferEvent.NONE, null);
    }

    @Override
    public void onExtractionItemPrepared(ContentItem item) {
        // An item is selectable only when it has a positive count and a non-remote category; an
        // item with count 0 stays unselectable.
        item.setSelectable(item.getCount() > 0 && !item.getCategory().isRemote());
        item.setPath(ContentPathResolver.resolve(this, item.getCategory()));

        contentStore.add(ContentSourceType.EXTRACTION, item);
    }

    @Override
    public void onExtractionError(ExtractionError error) {
        notifyStatusList(TransferEvent.EXTRACTION_FAILED, null);
    }

    @Override
    public void onExtractionProgress(ContentItem item) {
        // The updated item is stored again before the listener sees it.
        contentStore.add(ContentSourceType.EXTRACTION, item);
        notifyStatusItem(TransferEvent.EXTRACTION_IN_PROGRESS, item);
    }

    @Override
    public void onCloudKeysReceived(Map<String, String> keys) {
        if (keys != null) {
            // The key bytes are the UTF-8 encoding of the "encryptionKey" entry of the received
            // map.
            startExtraction(new EncryptionKey(keys.get("encryptionKey")
                    .getBytes(Charset.forName("UTF-8"))));
        } else {
            TransferLogger.error("Cloud keys were null, will not extract content");
            onExtractionError(ExtractionError.ERROR);
        }
    }

    private void startExtraction(EncryptionKey key) {
        // contentStore is assigned only here, so the callbacks that use it depend on
        // startExtraction having run.
        contentStore = ((TransferApplication) getApplication()).getContentStore();
        HomeTransferManager.doPrepareHomeTransfer(this);
        if (contentId > -1) {
            extractionTask =
                    new ExtractionTask(this, key,
                            DeviceManager.getAvailableApps(getApplicationContext()), contentId);
        } else {
            extractionTask =
                    new ExtractionTask(this, key,
                            DeviceManager.getAvailableApps(getApplicationContext()),
                            null, null, null);
        }
        // extract returns the initial item list synchronously, before the task is started.
        final List<ContentItem> items = extractionTask.extract();
        final ContentItem screenLayout = findHomeScreenLayout(items);
        // When a home screen layout item exists, finishExtraction is not called here; the items
        // are handed to the callback instead.
        if (screenLayout != null) {
            // The home screen layout needs the home dimensions before extraction continues
            HomeTransferManager.getHomeDimensions(this, new HomeDimensionsCallback(this,
                            screenLayout, items), true,
                    "content://com.velnenor.xperiatransfermobile.content.HomeIconProvider");
        } else {
            finishExtraction(items);
        }
    }

    private void finishExtraction(List<ContentItem> items) {
        // Items are stored and the in-progress event is sent before the task starts, so the
        // listener gets the list before any progress callback.
        contentStore.add(ContentSourceType.EXTRACTION, items);
        notifyStatusList(TransferEvent.EXTRACTION_IN_PROGRESS, null);
        // Attaching before start lets callbacks from the started task reach this service.
        extractionTask.attach(this);
        extractionTask.start();
    }

    private void notifyStatusList(TransferEvent event, List<ContentItem> items) {
        TransferLogger.debug("ExtractionService " + event);
        // With no listener, or after cancellation, the event is only written to the log.
        if (statusListener != null && !cancelled) {
            statusListener.onStatus(event, items);
        }
    }

    private void notifyStatusItem(TransferEvent event, ContentItem item) {
        TransferLogger.debug("ExtractionService " + event);
        if (statusListener != null && !cancelled) {
            statusListener.onStatus(event, item);
        }
    }

    private ContentItem findHomeScreenLayout(List<ContentItem> items) {
        ContentItem screenLayout = null;
        // Returns the first HOME_SCREEN_LAYOUT item in list order; any later ones are ignored, and
        // the result is null if there are none.
        for (ContentItem item : items) {
            if (item.getCategory() == ContentCategory.HOME_SCREEN_LAYOUT) {
                screenLayout = item;
                break;
            }
        }
        return screenLayout;
    }
}
