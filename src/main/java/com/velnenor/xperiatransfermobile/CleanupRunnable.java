/*
 * When run, clears the backup held by the BackupCache singleton, on whichever thread executes this
 * runnable.
 */
package com.velnenor.xperiatransfermobile;

import com.velnenor.xperiatransfermobile.content.extraction.BackupCache;

class CleanupRunnable implements Runnable {
    CleanupRunnable(TransferApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        BackupCache.getInstance().clearBackup();
    }

    final TransferApplication application;
}
