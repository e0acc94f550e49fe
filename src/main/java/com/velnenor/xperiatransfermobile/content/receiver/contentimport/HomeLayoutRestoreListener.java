/*
 * Relays the home-layout importer's callbacks to ContentImportManager against homeLayoutRequest,
 * which importHomeLayout creates just before calling doImportHomeLayout. Progress and
 * restore-complete calls are ignored.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport;

import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;

/**
 * Listens to the import of the home layout
 */
class HomeLayoutRestoreListener implements LibOperationListener {

    final ContentImportManager manager;

    HomeLayoutRestoreListener(ContentImportManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onOperationDone(OperationContent content) {
        this.manager.onDone(ImportOperation.OperationType.RESTORE, this.manager.homeLayoutRequest);
    }

    /**
     * A failure with a non-null request cancels the home-layout countdown and notifies
     * IMPORT_FAILED. If no layout import has started, the request is null and listeners get a null
     * content.
     */
    @Override
    public void onOperationFailed(OperationContent content) {
        this.manager.onFailed(ImportOperation.OperationType.RESTORE, this.manager.homeLayoutRequest);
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
