/*
 * Relays one application import's callbacks to ContentImportManager. It uses the request and
 * content given to the constructor in importApplications, not a request field on the manager. Done
 * and failed both resume any pending home-layout import before the result is reported. Progress
 * callbacks update the content's byte count and the progress UI.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport;

import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Listens to the application import
 */
class AppRestoreListener implements LibOperationListener {

    final ContentImportManager manager;
    final ImportRequest request;
    final ContentItem content;

    AppRestoreListener(ContentImportManager manager, ImportRequest request,
                       ContentItem content) {
        super();
        this.manager = manager;
        this.request = request;
        this.content = content;
    }

    /**
     * resumePendingHomeLayout clears appDataPending, which importHomeLayout needs to be false. A
     * layout held back by markPendingContents therefore starts once the apps finish, whether they
     * succeeded or failed.
     */
    @Override
    public void onOperationDone(OperationContent content) {
        this.manager.resumePendingHomeLayout();
        this.manager.onDone(ImportOperation.OperationType.RESTORE, this.request);
    }

    @Override
    public void onOperationFailed(OperationContent content) {
        this.manager.resumePendingHomeLayout();
        this.manager.onFailed(ImportOperation.OperationType.RESTORE, this.request);
    }

    /**
     * Cancellation does not resume the pending home layout.
     */
    @Override
    public void onOperationCancelled() {
        this.manager.onCancelled(ImportOperation.OperationType.RESTORE);
    }

    @Override
    public void onOperationProgress(long size) {
        this.content.setTransferredBytes(size);

        TransferProgressTracker.getInstance().updateUiProgress();
        this.manager.notifyListeners(ContentImportManager.ImportEvent.IMPORT_RESTORE_PROGRESS_CHANGED,
                this.content);

        TransferLogger.debug("onOperationProgress, App installed with size: " + size);
    }

    @Override
    public void onRestoreComplete() {
        // Not used
    }
}
