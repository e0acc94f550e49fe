/*
 * Forwards the alarms importer's callbacks to ContentImportManager and reports each one against
 * the manager's alarmsRequest field, which importContent fills just before starting the alarms
 * import. Done and failed results close that request's countdown. Progress and restore-complete
 * calls are ignored.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport;

import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;

/**
 * Listens to the import of Alarms
 */
class AlarmsRestoreListener implements LibOperationListener {

    final ContentImportManager manager;

    AlarmsRestoreListener(ContentImportManager manager) {
        super();
        this.manager = manager;
    }

    /**
     * The request is read when the callback fires, so it is whichever alarms request the manager
     * set last.
     */
    @Override
    public void onOperationDone(OperationContent content) {
        this.manager.onDone(ImportOperation.OperationType.RESTORE, this.manager.alarmsRequest);
    }

    @Override
    public void onOperationFailed(OperationContent content) {
        this.manager.onFailed(ImportOperation.OperationType.RESTORE, this.manager.alarmsRequest);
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
