/*
 * Drives the receiving side of a transfer. It starts the transfer through the communication
 * controller, writes incoming content information into the content database, and passes each item
 * whose transfer has finished to an import controller one at a time. Finished items wait in the
 * mTransfer queue. continueImport takes from that queue only while no import is active, and each
 * done, failed or on-hold callback clears the active flag and calls continueImport again. The
 * transfer and progress callbacks need startTransfer to have run first, because it creates the
 * import controller and progress objects they use.
 */
package com.velnenor.xperiatransfermobile.content.receiver;

import android.content.Context;
import android.support.annotation.NonNull;

import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.xperiatransfermobile.communication.CommunicationController;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentDatabase;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.ContentItemHandler;
import com.velnenor.xperiatransfermobile.content.ContentProgress;
import com.velnenor.xperiatransfermobile.content.ContentProgressResult;
import com.velnenor.xperiatransfermobile.content.IContentInformation;
import com.velnenor.xperiatransfermobile.content.State;
import com.velnenor.xperiatransfermobile.content.TransferredContent;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportController;
import com.velnenor.xperiatransfermobile.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile.ui.custom.ContentItemFactory;
import com.velnenor.xperiatransfermobile.ui.custom.RestoreProgressManager;
import com.velnenor.xperiatransfermobile.util.AppUtils;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The receiver controller.
 */
public class ReceiverController extends ContentController implements ImportListener
{
    /**
     * Guards mTransfer and mImportActive together, and importContent is called while it is held.
     */
    private Object dataLock = new Object();

    /**
     * FIFO of items whose transfer is done but whose import has not started. It is filled by
     * onContentTransferDone and drained by continueImport.
     */
    private Queue<ContentInformation> mTransfer;

    private ImportController mImportController;

    private ImportListener mImportListener;

    private ContentProgress mContentProgress;

    private ContentProgressResult mProgressResult;

    /**
     * True while one item is being imported, which keeps continueImport to a single import at a
     * time.
     */
    private boolean mImportActive = false;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param contentDatabase The content database.
     * @param communicationController The communication controller.
     */
    public ReceiverController(Context context, ContentDatabase contentDatabase,
            CommunicationController communicationController)
    {
        super(context, contentDatabase, communicationController);

        HomeTransferManager.doPrepareHomeTransfer(context);

        mTransfer = new LinkedList<>();
    }

    @Override
    public void destroy() {
        TransferLog.v();
        super.destroy();

        // Null when startTransfer never ran, since the import controller is created only there.
        if (mImportController != null) {
            mImportController.removeImportListener(this);
        }
    }

    @Override
    public void prepareTransferService() {
        TransferLog.v();
        mCommunicationController.startTransferPreparations();
    }

    @Override
    public void greetOtherDevice() {
        TransferLog.v();
        mCommunicationController.greetOtherDevice(mEncryption);
    }

    @Override
    public void stopTransfer() {
        TransferLog.d("ReceiverController, called stop transfer.");
        // Same null case as in destroy: without startTransfer there is no import to stop.
        if (mImportController != null) {
            mImportController.stopImportContent();
        }
    }

    @Override
    public void startTransfer() {
        TransferLog.v();
        XTPreferences.setLatestReceiverTransferStatus(mContext, 16);
        // A new import controller is built for each transfer, with this object as its listener, so
        // import callbacks arrive in the methods below.
        mImportController = new ImportController(mContext, mEncryption);
        mImportController.addImportListener(this);
        List<ContentInformation> content =
                mContentDatabase.getContent(ContentDatabase.ObserverType.CONTENT_INFO);
        // Stores the selection as a bit mask before the communication controller starts. See
        // setSelectedForTransferState.
        setSelectedForTransferState(mContext, content);

        // These progress holders are reused by every onTransferInProgress call.
        mContentProgress = new ContentProgress(mContext, false);
        mProgressResult = new ContentProgressResult();

        mCommunicationController.startTransfer(content);
    }

    public void setImportListener(ImportListener mImportListener) {
        this.mImportListener = mImportListener;
    }

    @Override
    public void onExtractionStart(@NonNull ContentInformation contentInformation) {
        TransferLog.v();
        onStateChanged(State.EXTRACTION_STARTED, contentInformation);
    }

    @Override
    public void onExtractionInProgressMessageReceived(ContentInformation information) {
        TransferLog.v();
        onStateChanged(State.EXTRACTION_IN_PROGRESS, information);
    }

    @Override
    public void onTransferInfoReceived(@NonNull List<ContentInformation> contentInfoList) {
        TransferLog.v();
        // Each received item goes to its type's handler, if one exists, before estimations and
        // import preparation use it. Types without a handler are left as received.
        for (ContentInformation cInfo : contentInfoList) {
            ContentItemHandler contentHandler =
                    ContentItemFactory.getContentHandler(mContext, cInfo.getContentType());
            if (contentHandler != null) {
                contentHandler.updateContentInformationDataOnSelection(cInfo, false);
            }
        }
        RestoreProgressManager.getInstance().setEstimations(mContext, contentInfoList);

        // prepareForImport takes an array, and toArray fills this presized one.
        IContentInformation[] infoList = new IContentInformation[contentInfoList.size()];
        infoList = contentInfoList.toArray(infoList);

        // Needs mImportController from startTransfer. The same list then becomes the database's
        // TRANSFER list, which isAllContentImported checks later.
        mImportController.prepareForImport(infoList);
        mContentDatabase.updateContent(ContentDatabase.ObserverType.TRANSFER, contentInfoList);
        onStateChanged(State.TRANSFER_IN_PROGRESS);
    }

    /**
     * Whenever we receive content information we update the database.
     *
     * @param contentInfoList The list with content information.
     */
    public void onContentInfoReceived(@NonNull List<ContentInformation> contentInfoList) {
        TransferLog.v();
        mContentDatabase.updateContent(ContentDatabase.ObserverType.CONTENT_INFO, contentInfoList);
        onStateChanged(State.EXTRACTION_DONE);
    }

    /**
     * Adds or removes the content information in the transfer list depending on its selection.
     *
     * @param contentInfo The content information.
     */
    public void updateContentInformation(ContentInformation contentInfo) {
        // Selected and transferable items are written to the TRANSFER list and all others are
        // removed from it, so the list follows the current selection.
        if (contentInfo.isSelectedAndTransferable()) {
            mContentDatabase.updateContent(ContentDatabase.ObserverType.TRANSFER, contentInfo);
        } else {
            mContentDatabase.removeContent(ContentDatabase.ObserverType.TRANSFER, contentInfo);
        }
    }

    @Override
    public void onContentTransferDone(ContentInformation contentInformation) {
        super.onContentTransferDone(contentInformation);

        // The state change and the enqueue happen under the lock together, so continueImport never
        // polls an item still in its old state.
        synchronized (dataLock) {
            contentInformation.setState(ContentInformation.State.TRANSFER_DONE);
            mTransfer.add(contentInformation);

            AppUtils.setContentTransferDone(contentInformation);
        }

        // Starts this item at once if no import is running; otherwise it waits in the queue.
        continueImport();
    }

    @Override
    public void onAllTransferCompleted() {
        onStateChanged(State.RESTORING_IN_PROGRESS);
        TransferLog.v();
        super.onAllTransferCompleted();
    }

    @Override
    public void onImportOnHold() {
        synchronized (dataLock) {
            // On hold frees the import slot without updating or re-queuing the held item, so the
            // next queued item can start.
            mImportActive = false;
        }

        continueImport();
    }

    @Override
    public void onImportDone(ContentInformation contentInformation) {
        // The media object is created only on success, after handleImportResult has already
        // started the next import.
        handleImportResult(contentInformation, true);
        TransferredContent.INSTANCE
                .createMediaObject(mContext, contentInformation.getContentType());
    }

    @Override
    public void onImportFailed(ContentInformation contentInformation) {
        handleImportResult(contentInformation, false);
    }

    @Override
    public void onImportCanceled() {
        // Cancelling restarts applications and reports RESTORING_CANCELLED without changing the
        // queue or the active flag.
        AppUtils.restartProperApplications(mContext);
        onStateChanged(State.RESTORING_CANCELLED);
    }

    @Override
    public void onImportRestoreProgress() {
        // Progress is only forwarded, and nothing happens when no listener was set.
        if (mImportListener != null) {
            mImportListener.onImportRestoreProgress();
        }
    }

    /**
     * Get the total size in bytes of all the contents that will be restored.
     *
     * @return the total size in bytes.
     */
    public long getTotalBackupSIze() {
        long totalSize = 0;
        synchronized (dataLock) {
            // Counts only items still waiting in mTransfer. An item leaves the queue when its
            // import starts, so the total shrinks as restoring proceeds. For example, queued items
            // of 3 MB and 5 MB give 8 MB until the first one is polled.
            for (ContentInformation contentInformation : mTransfer) {
                totalSize += contentInformation.getTotalFileSize();
            }
        }
        return totalSize;
    }

    /**
     * Shared by the done and failed callbacks. It frees the import slot, marks the item
     * IMPORT_DONE in both cases, calls markContentAsFinished only on success, writes the item back
     * to the TRANSFER list, and then tries the next import.
     */
    private void handleImportResult(ContentInformation contentInformation, boolean isSuccess) {
        synchronized (dataLock) {
            mImportActive = false;
        }

        contentInformation.setState(ContentInformation.State.IMPORT_DONE);
        if (isSuccess) {
            contentInformation.markContentAsFinished();
        }
        mContentDatabase.updateContent(ContentDatabase.ObserverType.TRANSFER, contentInformation);

        continueImport();
    }

    private void continueImport() {
        ContentInformation contentInformation;
        synchronized (dataLock) {
            // The flag set inside the loop stops further polling until a done, failed or on-hold
            // callback clears it and calls continueImport again.
            while (!mImportActive && !mTransfer.isEmpty()) {
                mImportActive = true;
                contentInformation = mTransfer.poll();
                mImportController.importContent(contentInformation);
            }
        }
        // Checked on every call, even when nothing was started. Completion is judged from the
        // database's TRANSFER list, not from the queue, and an empty TRANSFER list counts as fully
        // imported, so IMPORT_COMPLETE is posted and applications are restarted in that case too.
        if (isAllContentImported()) {
            RestoreProgressManager.getInstance().delayedOnStateChanged(mStateListeners, State.IMPORT_COMPLETE);
            AppUtils.restartProperApplications(mContext);
        }
    }

    private boolean isAllContentImported() {
        List<ContentInformation> contents =
                mContentDatabase.getContent(ContentDatabase.ObserverType.TRANSFER);
        for (ContentInformation content : contents) {
            if (!content.isImportDone()) {
                return false;
            }
        }
        return true;
    }

    public List<ContentInformation> getContents(ContentDatabase.ObserverType type) {
        return mContentDatabase.getContent(type);
    }

    /**
     * Builds a bit mask from items that are in both the passed list and the TRANSFER list and are
     * also selected and transferable. Type IDs map to bits as 0 to 2, 1 to 4, 6 to 1, 7 to 8 and
     * 15 to 0x10; any other ID adds nothing. For example, selected items with type IDs 0 and 7
     * give 2 | 8 = 10, and several items of one type set the same bit again.
     */
    private void setSelectedForTransferState(Context context,
            List<ContentInformation> contentInfoList) {
        List<ContentInformation> mAllContentInformation =
                mContentDatabase.getContent(ContentDatabase.ObserverType.TRANSFER);
        int selectedBitValue = 0;
        for (ContentInformation cInfo : contentInfoList) {
            if (mAllContentInformation.contains(cInfo) && cInfo.isSelectedAndTransferable()) {
                // Map the content type ID to its bit flag in the stored selection state.
                switch (cInfo.getContentType().getID()) {
                    case 0:
                        selectedBitValue |= 2;
                        break;
                    case 1:
                        selectedBitValue |= 4;
                        break;
                    case 6:
                        selectedBitValue |= 1;
                        break;
                    case 7:
                        selectedBitValue |= 8;
                        break;
                    case 15:
                        selectedBitValue |= 0x10;
                        break;
                    default:
                        break;
                }
            }
        }
        // Stored even when the mask is zero, which replaces any earlier stored selection.
        XTPreferences.setSelectedForTransferState(context, selectedBitValue);
    }

    @Override
    public void onTransferInProgress(ContentInformation contentInfo) {
        super.onTransferInProgress(contentInfo);
        // One ContentProgressResult is reused for every update, so each progress call passes the
        // same object with new content set. This throws if startTransfer has not created it.
        mProgressResult.setContentInfo(contentInfo);
        mContentProgress.updateProgressResult(mProgressResult);
        onTransferProgressChanged(mProgressResult);
    }
}
