/*
 * Drives the sender side of a transfer: it runs an ExtractionManager and reports each step as a
 * TransferStatus through setState or updateState from ContentController. Extraction starts right
 * away, after the home transfer preparation for the manufacturer case listed here, or when
 * setExtractionCount supplies a count. Extracted items are collected under the EXTRACTION event of
 * contentObservers, and beginTransfer later sends whatever sits under TRANSFER through the
 * WifiCommunicator.
 */
package com.velnenor.xperiatransfermobile.content.sender;

import android.content.Context;
import android.os.Bundle;

import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.xperiatransfermobile.communication.WifiCommunicator;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.sender.extraction.ExtractionManager;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Content controller for sender transfers.
 */
public class SenderTransferController extends ContentController
        implements ExtractionManager.ExtractionListener {

    /**
     * -1 means no count was set; 0 or more switches startExtraction to count mode and makes each
     * extracted item report EXTRACTION_DONE.
     */
    private int extractionCount;

    private ExtractionManager extractionTask;

    /**
     * Filled only by parseUnavailableContent and passed to the list-based ExtractionManager; null
     * until then.
     */
    private List<ContentType2> unavailableContent;

    /**
     * Constructor for the SenderTransferController.
     *
     * @param ctx Current application context.
     * @param contentObservers The content observers of the current transfer.
     * @param communicationManager The Manager for communication between the phones.
     */
    public SenderTransferController(final Context ctx,
            final ContentObservers contentObservers,
            final WifiCommunicator communicationManager) {
        super(ctx, contentObservers, communicationManager);
        extractionCount = -1;
    }

    /**
     * Prepare contents with external home transfer framework.
     *
     * @param addData Bundle with custom modules to be prepared.
     */
    public void prepareHomeTransfer(final Bundle addData) {
        // In the listed case, extraction waits for the library preparation, whose listener starts
        // it on a new thread; any other manufacturer starts it at once on the calling thread.
        switch (DeviceManager.getManufacturer()) {
            case SONY:
                HomeTransferManager.doPrepareHomeTransfer(context,
                        addData.getString("home_data"),
                        new SenderPreparationListener(SenderTransferController.this),
                        true,
                        "com.velnenor.xperiatransfermobile.ShortcutIconProvider",
                        false);
                break;

            default:
                startExtraction();
        }
    }

    /**
     * Sets the number of content items to extract and starts the extraction.
     *
     * @param count Number of content items being extracted.
     */
    public void setExtractionCount(final int count) {
        // The count is stored first, so startExtraction already builds the count-based manager.
        extractionCount = count;
        startExtraction();
    }

    /**
     * Cancel content extraction.
     */
    public void cancelExtraction() {
        // The state is set first, so the cancel is reported even when no extraction task exists
        // yet.
        setState(TransferStatus.EXTRACTION_CANCELED);
        if (extractionTask != null) {
            extractionTask.cancel();
        }
    }

    public void pauseTransfer() {
        TransferLogger.verbose();
        communicationManager.startPreparations();
    }

    public void resumeTransfer() {
        TransferLogger.verbose();
        communicationManager.setEncryption(contentInfo);
    }

    public void beginTransfer() {
        // Sends every item registered under TRANSFER, including ones put back by onItemsCancelled,
        // and only then reports TRANSFER_IN_PROGRESS.
        final List<ContentItem> items = contentObservers.getItems(ContentObservers.ContentEvent.TRANSFER);
        communicationManager.sendItems(items);

        setState(TransferStatus.TRANSFER_IN_PROGRESS);
    }

    public void stopTransfer() {
        communicationManager.release();
    }

    @Override
    public void disconnect() {
        TransferLogger.verbose();
        super.disconnect();
        // Detaches from the extraction so its callbacks stop reaching this controller; the task is
        // not cancelled here.
        if (extractionTask != null) {
            extractionTask.removeListener(this);
        }
    }

    public void onItemStarted(final ContentItem item) {
        setState(TransferStatus.EXTRACTION_STARTED);
    }

    @Override
    public void onItemsReceived(final List<ContentItem> items) {
        setState(TransferStatus.TRANSFER_IN_PROGRESS);
    }

    @Override
    public void onItemsCancelled(final List<ContentItem> items) {
        super.onItemsCancelled(items);
        // Cancelled items go back under TRANSFER, so the next beginTransfer sends them again.
        contentObservers.addItems(ContentObservers.ContentEvent.TRANSFER, items);
    }

    public void onItemNotSupported(final ContentItem item) {
    }

    /**
     * Parses the given JSONArray, adds items with
     * compatible data types to the ContentController's
     * internal list of unavailable content.
     *
     * @param unavailableContent JSONArray containing item data.
     */
    public void parseUnavailableContent(final JSONArray unavailableContent) {
        // Each call replaces the previous list; an entry that cannot be read as a string is logged
        // and skipped while the loop continues.
        this.unavailableContent = new ArrayList<ContentType2>();
        for (int i = 0; i < unavailableContent.length(); i++) {
            ContentType2 type;
            try {
                type = ContentType2
                        .fromName(unavailableContent.getString(i));
                this.unavailableContent.add(type);
            } catch (JSONException e) {
                TransferLogger.error("Error while preparing unavailable content.", e);
            }
        }
    }

    @Override
    public void onExtractionDone() {
        setState(TransferStatus.EXTRACTION_DONE);
    }

    @Override
    public void onExtractionCanceled() {
        setState(TransferStatus.EXTRACTION_CANCELED);
    }

    /**
     * Called when an item was extracted successfully.
     *
     * @param item the item extracted for sending.
     */
    @Override
    public void onItemExtracted(final ContentItem item) {
        contentObservers.addItem(ContentObservers.ContentEvent.EXTRACTION, item);
        // Per-item EXTRACTION_DONE is reported only in count mode; otherwise completion arrives
        // once through onExtractionDone.
        if (extractionCount > -1) {
            updateState(TransferStatus.EXTRACTION_DONE, item);
        }
    }

    @Override
    public void onTransferError(final ExtractionManager.ExtractionOutcome error) {
        setState(TransferStatus.EXTRACTION_FAILED);
    }

    @Override
    public void onItemInProgress(final ContentItem item) {
        contentObservers.addItem(ContentObservers.ContentEvent.EXTRACTION, item);
        updateState(TransferStatus.EXTRACTION_IN_PROGRESS, item);
    }

    /**
     * Creates the extraction task and starts the extraction process.
     */
    final void startExtraction() {
        // Example: after setExtractionCount(3) the manager gets the available apps and the count
        // 3; with the default -1 it gets unavailableContent and the compatible and mismatched
        // content lists.
        if (extractionCount > -1) {
            extractionTask = new ExtractionManager(context, contentInfo,
                    DeviceManager.getAvailableApps(context), extractionCount);
        } else {
            extractionTask = new ExtractionManager(context, contentInfo,
                unavailableContent, compatibleContents, mismatchedContents);
        }
        // Whatever collectResults returns is registered under EXTRACTION before the state changes
        // and the task starts.
        contentObservers.addItems(ContentObservers.ContentEvent.EXTRACTION,
                extractionTask.collectResults());
        setState(TransferStatus.EXTRACTION_IN_PROGRESS);
        // The listener is attached before start, so no extraction callback is missed.
        extractionTask.setListener(this);
        extractionTask.start();
    }
}
