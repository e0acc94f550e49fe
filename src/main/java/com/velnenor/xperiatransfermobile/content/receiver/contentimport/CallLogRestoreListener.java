/*
 * Relays the call-log importer's callbacks to ContentImportManager and reports them against the
 * manager's callLogRequest field, which importContent sets before the call-log import starts.
 * Progress also writes the transferred byte count into that request's content and refreshes the
 * progress UI.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport;

import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;

/**
 * Listens to the import progress of the calls data
 */
class CallLogRestoreListener implements LibOperationListener {

    final ContentImportManager manager;

    CallLogRestoreListener(ContentImportManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onOperationDone(OperationContent content) {
        this.manager.onDone(ImportOperation.OperationType.RESTORE, this.manager.callLogRequest);
    }

    @Override
    public void onOperationFailed(OperationContent content) {
        this.manager.onFailed(ImportOperation.OperationType.RESTORE, this.manager.callLogRequest);
    }

    @Override
    public void onOperationCancelled() {
        this.manager.onCancelled(ImportOperation.OperationType.RESTORE);
    }

    /**
     * callLogRequest must already be set when progress arrives, and the content updated is that of
     * the latest call-log request. Listeners receive IMPORT_RESTORE_PROGRESS_CHANGED, which calls
     * onRestoreProgressChanged without the content.
     */
    @Override
    public void onOperationProgress(long size) {

        ContentItem content = this.manager.callLogRequest.getContent();
        content.setTransferredBytes(size);
        TransferProgressTracker.getInstance().updateUiProgress();
        this.manager.notifyListeners(ContentImportManager.ImportEvent.IMPORT_RESTORE_PROGRESS_CHANGED,
                content);
    }

    @Override
    public void onRestoreComplete() {
        // Not used
    }
}
