/*
 * Listens to full backup and restore progress. It logs each callback and keeps a success flag that
 * starts as true and is cleared only by onTimeout. BackupImporter reads the flag with isSuccess
 * right after the backup call returns.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport.backuprestore;

import android.app.backup.IFullBackupRestoreObserver;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

class FullBackupRestoreObserver
        extends IFullBackupRestoreObserver.Stub {
    /**
     * Every callback except onTimeout leaves this flag unchanged.
     */
    private boolean success = true;

    @Override
    public void onStartBackup() {
        TransferLogger.info("onStartBackup");
    }

    @Override
    public void onBackupPackage(String name) {
        TransferLogger.info("name = [" + name + "]");
    }

    @Override
    public void onEndBackup() {
        TransferLogger.info();
    }

    @Override
    public void onStartRestore() {
        TransferLogger.info();
    }

    @Override
    public void onRestorePackage(String name) {
        TransferLogger.info("name = [" + name + "]");
    }

    @Override
    public void onEndRestore() {
        TransferLogger.info();
    }

    /**
     * A timeout is the only event this observer treats as a failure.
     */
    @Override
    public void onTimeout() {
        TransferLogger.info();
        success = false;
    }

    public boolean isSuccess() {
        return success;
    }
}
