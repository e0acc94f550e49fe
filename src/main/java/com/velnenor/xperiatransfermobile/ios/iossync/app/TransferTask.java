/*
 * Starts the backup engine, then copies documents for each supported app listed in DocumentCache
 * through a fresh house-arrest DocumentTransfer per app. It reports one result to the manager
 * through notifyFailed, SUCCESS included.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import com.velnenor.xperiatransfermobile.ios.iossync.housearrest.DocumentCache;
import com.velnenor.xperiatransfermobile.ios.iossync.housearrest.DocumentTransfer;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.ios.playlists.Playlist;

import java.io.IOException;
import java.util.List;

class TransferTask implements Runnable {
    final IosSyncManager service;

    TransferTask(IosSyncManager service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.backupEngine = service.startBackupEngine();
        // With no engine nothing can be copied, so it reports a network error and stops.
        if (service.backupEngine == null) {
            service.notifyFailed(TransferResult.ERROR_NETWORK);
            return;
        }
        TransferResult result = TransferResult.SUCCESS;
        List<Playlist> playlists = DocumentCache.getInstance().getApps();
        for (Playlist playlist : playlists) {
            try {
                if (DocumentTransfer.isAppSupported(playlist)) {
                    // Re-checked for each app because the field lives on the shared manager; if it
                    // is null, the loop stops with ERROR_OTHER.
                    if (service.backupEngine != null) {
                        DocumentTransfer documentTransfer = service.backupEngine.openHouseArrest();
                        try {
                            documentTransfer.copyDocuments(playlist);
                        } finally {
                            // Closed in finally so that a failed copy does not leave the transfer
                            // open.
                            documentTransfer.close();
                        }
                    } else {
                        result = TransferResult.ERROR_OTHER;
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // One app's failure does not stop the loop, so the remaining apps are still
                // copied.
                result = TransferResult.ERROR_NOT_ALL_FILES_TRANSFERRED;
            }
        }
        service.notifyFailed(result);
    }
}
