/*
 * Runs on a worker thread: it asks the manager to open a backup engine and starts a backup with
 * it, or tells listeners a backup start failed with ERROR_NETWORK when no engine could be opened.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

// $COVERAGE-OFF$

class BackupRunnable implements Runnable {

    final IosSyncManager manager;

    BackupRunnable(IosSyncManager manager) {
        this.manager = manager;
    }

    @Override public void run() {
        // The engine is stored on the manager's package-visible field so that stopBackupEngine and
        // isSyncingNow on the manager see it.
        manager.backupEngine = manager.startBackupEngine();
        if (manager.backupEngine == null)
            manager.notifyBackupStarted(TransferResult.ERROR_NETWORK);
        else {
            TransferLogger.info("Calling init");
            manager.backupEngine.startBackup("Backup");
            TransferLogger.info("Init called");
        }
    }

}
// $COVERAGE-ON$
