/*
 * Relays the email-account importer's callbacks to ContentImportManager against the manager's
 * emailRequest field, which importContent sets before the email import starts. Progress and
 * restore-complete calls are ignored.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport;

import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;

/**
 * Listens to the import of the email accounts
 */
class EmailRestoreListener implements LibOperationListener {

    final ContentImportManager manager;

    EmailRestoreListener(ContentImportManager manager) {
        super();
        this.manager = manager;
    }

    /**
     * Completion cancels the email countdown, marks the content as 100 percent done and notifies
     * IMPORT_DONE. A cancel notifies IMPORT_CANCELED with no content.
     */
    @Override
    public void onOperationDone(OperationContent content) {
        this.manager.onDone(ImportOperation.OperationType.RESTORE, this.manager.emailRequest);
    }

    @Override
    public void onOperationFailed(OperationContent content) {
        this.manager.onFailed(ImportOperation.OperationType.RESTORE, this.manager.emailRequest);
    }

    @Override
    public void onOperationCancelled() {
        this.manager.onCancelled(ImportOperation.OperationType.RESTORE);
    }

    @Override
    public void onOperationProgress(long size) {
        // Not used
    }

    @Override
    public void onRestoreComplete() {
        // Not used
    }
}
