package com.velnenor.xperiatransfermobile.support;

import android.app.backup.IBackupManager;
import android.app.backup.IFullBackupRestoreObserver;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;

/**
 * Reaches the "backup" system service through the hidden IBackupManager binder interface. This
 * variant passes seven boolean flags before the package array, so its arguments must match that
 * exact method shape.
 */
public class BackupManagerWrapper21 {

    private IBackupManager mIBackupManager;

    private BackupManagerWrapper21() {
        mIBackupManager = android.app.backup.IBackupManager.Stub.asInterface(ServiceManager.getService("backup"));
    }

    public static BackupManagerWrapper21 newInstance() {
        return new BackupManagerWrapper21();
    }

    public void fullBackupWithoutConfirm(ParcelFileDescriptor parcelfiledescriptor,
            boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, String as[],
            String s, String s1, IFullBackupRestoreObserver ifullbackuprestoreobserver) {
        mIBackupManager.fullBackupWithoutConfirm(parcelfiledescriptor, flag, flag1, flag2, flag3,
                flag4, flag5, flag6, as, s, s1, ifullbackuprestoreobserver);
    }
}
