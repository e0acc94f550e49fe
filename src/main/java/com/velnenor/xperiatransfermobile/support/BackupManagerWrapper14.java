package com.velnenor.xperiatransfermobile.support;

import android.app.backup.IBackupManager;
import android.app.backup.IFullBackupRestoreObserver;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;

/**
 * Reaches the "backup" system service through the hidden IBackupManager binder interface. This
 * variant passes four boolean flags before the package array; the other wrappers differ only in
 * that count.
 */
public class BackupManagerWrapper14
{

    private IBackupManager mIBackupManager;

    private BackupManagerWrapper14()
    {
        mIBackupManager = android.app.backup.IBackupManager.Stub.asInterface(ServiceManager.getService("backup"));
    }

    public static BackupManagerWrapper14 newInstance()
    {
        return new BackupManagerWrapper14();
    }

    public void fullBackupWithoutConfirm(ParcelFileDescriptor parcelfiledescriptor, boolean flag, boolean flag1, boolean flag2, boolean flag3, String as[], String s, String s1,
            IFullBackupRestoreObserver ifullbackuprestoreobserver)
    {
        mIBackupManager.fullBackupWithoutConfirm(parcelfiledescriptor, flag, flag1, flag2, flag3, as, s, s1, ifullbackuprestoreobserver);
    }
}
