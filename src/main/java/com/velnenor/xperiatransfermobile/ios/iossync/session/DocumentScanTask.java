/*
 * Caches the documents of each supported app in the app list. It opens a separate house-arrest
 * service per app and closes that service after caching. A null service or an IOException ends the
 * scan for that app only, and the loop goes on with the next app.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.session;

import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.housearrest.DocumentTransfer;
import com.velnenor.xperiatransfermobile.ios.playlists.Playlist;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;

/**
 * Takes care of the document scanning.
 */
class DocumentScanTask implements Runnable {
    final SyncSession controller;

    DocumentScanTask(SyncSession controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        SyncSession.StepResult result = SyncSession.StepResult.SUCCESS;
        for (Playlist app : IosSyncManager.getInstance().getAppList()) {
            try {
                if (DocumentTransfer.isAppSupported(app)) {
                    DocumentTransfer service = controller.openHouseArrest();
                    if (service == null) {
                        TransferLogger.error("Error when scanning for documents, service was null -> Abort scanning for " + app.getId());
                    } else {
                        try {
                            // close sits in finally, so the service is released even when caching
                            // throws.
                            service.cacheDocuments(app);
                        } finally {
                            service.close();
                        }
                    }
                }
            } catch (IOException e) {
                TransferLogger.error("Error when scanning for documents, connection was interrupted! -> Abort scanning for " + app.getId());
                e.printStackTrace();
            }
        }
        // The stored step result is SUCCESS; per-app failures show up only in the log.
        // finishSession then runs.
        controller.stepResults.put(SyncSession.SyncStep.DOCUMENTS_PARSING, result);
        controller.finishSession();
    }
}
