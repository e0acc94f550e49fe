/*
 * Drives the receiving side of a transfer. It asks the peer for the selected items, then takes
 * each received item, queues it and imports it through ContentImportManager. Item states and the
 * TRANSFER list in contentObservers are updated as it goes. A lock guards pendingQueue and the
 * importing flag, so only one import runs at a time and the next starts when markImported is
 * called. After each queue pass it checks whether every transfer item is import-done; if so it
 * reports IMPORT_COMPLETE and restarts marked apps. startImport has to run before the transfer
 * callbacks arrive.
 */
package com.velnenor.xperiatransfermobile.content.receiver;

import android.content.Context;

import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.xperiatransfermobile.communication.WifiCommunicator;
import com.velnenor.xperiatransfermobile.content.ContentCache;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentGroup;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.TransferProgress;
import com.velnenor.xperiatransfermobile.content.TransferProgress2;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.TransferView;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ContentImportManager;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.ui.custom.ContentHandlerFactory;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.AppHelper;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ContentReceiverController extends ContentController implements ImportListener {

    /**
     * Received items waiting to be imported, in arrival order. Read and written only while holding
     * lock.
     */
    private Queue<ContentItem> pendingQueue;
    /**
     * True from the moment processQueue hands an item to the importer until markImported clears
     * it. This keeps at most one import in flight.
     */
    private boolean importing = false;
    private ContentImportManager importer;
    /**
     * Guards pendingQueue and importing. Java monitors are reentrant, so an importer that calls
     * back synchronously into markImported from importContent does not deadlock.
     */
    private Object lock = new Object();
    /**
     * An optional outside listener. Only onRestoreProgressChanged is forwarded to it, and null is
     * allowed.
     */
    private ImportListener listener;

    private TransferProgress transferProgress;
    private TransferProgress2 progressData;

    public ContentReceiverController(Context context,
                                     ContentObservers contentObservers,
                                     WifiCommunicator wifiCommunicator) {
        super(context, contentObservers, wifiCommunicator);

        /* Prepare the Home application so that it can handle the transfer */
        HomeTransferManager.doPrepareHomeTransfer(context);

        pendingQueue = new LinkedList<>();
    }

    @Override
    public void disconnect() {
        TransferLogger.verbose();
        super.disconnect();
        // importer stays null until startImport, so disconnect can run safely before an import has
        // begun.
        if (importer != null) {
            importer.removeListener(this);
        }
    }

    public void pause(){
        TransferLogger.verbose();
        communicationManager.startPreparations();
    }

    public void resume(){
        TransferLogger.verbose();
        communicationManager.setEncryption(contentInfo);
    }

    public void stopTransfer(){
        TransferLogger.debug("ReceiverController, called stop transfer.");
        // The null check lets stopTransfer run before startImport has created the importer.
        if (importer != null) {
            importer.cancelImports();
        }
        // As on the sender, the transfer service lets the connection go, which the peer sees.
        communicationManager.release();
    }

    /**
     * Must run before any transfer callback. onItemsReceived and onItemReceived use importer,
     * and onItemCancelled uses transferProgress and progressData.
     */
    public void startImport(){
        TransferLogger.verbose();
        AppPreferences.setLatestReceiverTransferStatus(context, 16);
        importer = new ContentImportManager(context, contentInfo);
        importer.addListener(this);
        // Items still in the content-info list are the receiver's current selection. The type
        // bitmask is stored from them before they are requested.
        List<ContentItem> selectedContentItems = contentObservers.getItems(ContentObservers.ContentEvent.CONTENT_INFO);
        applyMediaFlags(context, selectedContentItems);

        // Created here because onItemCancelled uses both objects without a null check.
        transferProgress = new TransferProgress(context, false);
        progressData = new TransferProgress2();

        // Sent last, after the importer and progress objects exist, so callbacks set off by the
        // peer find them ready.
        communicationManager.sendItems(selectedContentItems);
    }

    public void setListener(ImportListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemDone(ContentItem item) {
        TransferLogger.verbose();
        updateState(TransferStatus.EXTRACTION_STARTED, item);
    }

    @Override
    public void onItemSkipped(ContentItem item) {
        TransferLogger.verbose();
        updateState(TransferStatus.EXTRACTION_IN_PROGRESS, item);
    }

    @Override
    public void onItemsReceived(List<ContentItem> items) {
        TransferLogger.verbose();
        for (ContentItem item : items) {
            // Applies the type's content handler where the factory has one. A null handler leaves
            // the item unchanged.
            ContentGroup contentHandler = ContentHandlerFactory.createContentHandler(context, item.getContentType());
            if (contentHandler != null) {
                contentHandler.applyTo(item, false);
            }
        }

        TransferProgressTracker.getInstance().setPendingItems(context, items);
        // Needs the importer from startImport. The array is sized to the list, so toArray fills it
        // in place.
        importer.markPendingContents(items.toArray(new TransferView[items.size()]));

        contentObservers.addItems(ContentObservers.ContentEvent.TRANSFER, items);
        setState(TransferStatus.TRANSFER_IN_PROGRESS);
    }

    public void onContentInfoReceived(List<ContentItem> items) {
        TransferLogger.verbose();
        contentObservers.addItems(ContentObservers.ContentEvent.CONTENT_INFO, items);
        setState(TransferStatus.EXTRACTION_DONE);
    }

    public void updateTransferState(ContentItem item) {
        // Keeps the TRANSFER list in step with the selection. A deselected or non-matching item is
        // removed from it, and a selected one is added.
        if (item.isSelectedAndMatching()){
            contentObservers.addItem(ContentObservers.ContentEvent.TRANSFER, item);
        } else {
            contentObservers.removeItem(ContentObservers.ContentEvent.TRANSFER, item);
        }
    }

    @Override
    public void onItemReceived(final ContentItem item) {
        super.onItemReceived(item);
        // The state change and enqueue happen together under the lock, so getQueuedSize and
        // processQueue never see a half-added item.
        synchronized (lock) {
            item.setState(ContentItem.ItemState.TRANSFER_DONE);
            pendingQueue.add(item);
            AppHelper.forceStopForItem(item);
        }
        // Called outside the synchronized block; processQueue takes the lock itself.
        processQueue();
    }

    @Override
    public void onTransferStarted() {
        // The state is set before the superclass handles the start.
        setState(TransferStatus.RESTORING_IN_PROGRESS);
        TransferLogger.verbose();
        super.onTransferStarted();
    }

    @Override
    public void onImportDone(ContentItem item) {
        markImported(item, true);
        // After a successful import, the cache for that content type is reloaded so it shows the
        // new data.
        ContentCache.INSTANCE.startLoading(context, item.getContentType());
    }

    @Override
    public void onImportFailed(ContentItem item) {
        markImported(item, false);
    }

    @Override
    public void onImportCanceled() {
        // Cancelling restarts marked apps, the same as a completed import does.
        AppHelper.restartMarkedApps(context);
        setState(TransferStatus.RESTORING_CANCELLED);
    }

    @Override
    public void onRestoreProgressChanged() {
        if (listener != null) {
            listener.onRestoreProgressChanged();
        }
    }

    /**
     * Sums getSizeTotal over items received but not yet handed to the importer, since poll removes
     * them. For example, queued items of 10 and 20 give 30, and an empty queue gives 0.
     */
    public long getQueuedSize() {
        long alreadyTransferred = 0;
        synchronized (lock) {
            for (ContentItem item : pendingQueue) {
                alreadyTransferred += item.getSizeTotal();
            }
        }
        return alreadyTransferred;
    }

    /**
     * Clears importing first so the following processQueue can start the next item. Failed items
     * also get IMPORT_DONE; only successful ones are marked finished.
     */
    private void markImported(ContentItem item, boolean success) {
        synchronized (lock) {
            importing = false;
        }
        item.setState(ContentItem.ItemState.IMPORT_DONE);
        if (success) {
            item.markFinished();
        }
        // The item is added to the TRANSFER list again after its state change, so observers see
        // the updated item.
        contentObservers.addItem(ContentObservers.ContentEvent.TRANSFER, item);
        processQueue();
    }

    private void processQueue() {
        synchronized (lock) {
            // Runs at most one pass per call, because importing is set before importContent. Later
            // items wait until markImported calls processQueue again.
            while (!importing && !pendingQueue.isEmpty()) {
                importing = true;
                ContentItem item = pendingQueue.poll();
                importer.importContent(item);
            }
        }

        // Checked after every queue pass. With an empty TRANSFER list the check is true at once.
        if (allTransfersFinished()) {
            TransferProgressTracker.getInstance().setRestoreListeners(stateListeners, TransferStatus.IMPORT_COMPLETE);
            AppHelper.restartMarkedApps(context);
        }
    }

    /**
     * Returns false at the first item that is not import-done, and true for an empty list.
     */
    private boolean allTransfersFinished() {
        List<ContentItem> items = contentObservers.getItems(ContentObservers.ContentEvent.TRANSFER);

        for (ContentItem item : items) {
            if (!item.isImportDone()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a bitmask of selected types. Only items that are in both the given list and the
     * TRANSFER list, and are selected and matching, count. For example, selected items with type
     * ids 0 and 6 give 2 | 1 = 3, and a repeated type sets the same bit again. Type ids other than
     * 0, 1, 6, 7 and 15 add no bit.
     */
    private void applyMediaFlags(Context context, List<ContentItem> items){
        List<ContentItem> transferItems = contentObservers.getItems(ContentObservers.ContentEvent.TRANSFER);
        // Bit mask of the content types selected for transfer
        int selectedItemsIdentifiers = 0;

        for (ContentItem item : items){
            if (transferItems.contains(item)){
                if (item.isSelectedAndMatching()){
                    switch (item.getContentType().getTypeId()){
                        case 0:
                            selectedItemsIdentifiers |= 2;
                            break;
                        case 1:
                            selectedItemsIdentifiers |= 4;
                            break;
                        case 6:
                            selectedItemsIdentifiers |= 1;
                            break;
                        case 7:
                            selectedItemsIdentifiers |= 8;
                            break;
                        case 15:
                            selectedItemsIdentifiers |= 0x10;
                            break;
                    }
                }
            }
        }
        AppPreferences.setSelectedForTransferState(context, selectedItemsIdentifiers);
    }

    @Override
    public void onItemCancelled(ContentItem item) {
        // Uses progressData and transferProgress, which exist only after startImport.
        super.onItemCancelled(item);
        progressData.setCategory(item);
        transferProgress.onProgress(progressData);
        // Forward progress
        notifyProgress(progressData);
    }
}
