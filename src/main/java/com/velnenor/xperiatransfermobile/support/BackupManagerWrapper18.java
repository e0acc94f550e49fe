/*
 * Forwards full-backup requests, without user confirmation, to the system "backup" service, which
 * the private constructor looks up once through ServiceManager. Unlike BackupManagerWrapper14,
 * fullBackupWithoutConfirm takes an extra doCopyApkFile flag right after doKeyValue. That flag is
 * passed on in the same position, so the call matches a different IBackupManager signature.
 */
package com.velnenor.xperiatransfermobile.support;

import android.app.backup.IBackupManager;
import android.app.backup.IFullBackupRestoreObserver;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;

public class BackupManagerWrapper18 {

    private IBackupManager mIBackupManager;

    private BackupManagerWrapper18() {
        mIBackupManager = android.app.backup.IBackupManager.Stub.asInterface(ServiceManager.getService("backup"));
    }

    public static BackupManagerWrapper18 newInstance() {
        return new BackupManagerWrapper18();
    }

    public void fullBackupWithoutConfirm(ParcelFileDescriptor fd,
            boolean doApks, boolean doObbs, boolean doShared, boolean doKeyValue, boolean doCopyApkFile,
            String[] packages, String encryptPassword, String decryptPassword,
            IFullBackupRestoreObserver observer) {
        mIBackupManager.fullBackupWithoutConfirm(fd, doApks, doObbs, doShared, doKeyValue,
                doCopyApkFile, packages, encryptPassword, decryptPassword, observer);
    }
}
