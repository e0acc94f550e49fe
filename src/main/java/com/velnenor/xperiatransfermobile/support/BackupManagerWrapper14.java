/*
 * Gets the system "backup" service binder through ServiceManager and forwards full-backup requests
 * to it without the user confirmation step. The private constructor looks up the service once per
 * instance, and newInstance is the only way to create one from outside. The arguments are passed
 * through unchanged, in the order of the IBackupManager signature this class is compiled against.
 */
package com.velnenor.xperiatransfermobile.support;

import android.app.backup.IBackupManager;
import android.app.backup.IFullBackupRestoreObserver;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;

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

    public void fullBackupWithoutConfirm(ParcelFileDescriptor fd, boolean doApks, boolean doObbs, boolean doShared, boolean doKeyValue, String[] packages, String encryptPassword, String decryptPassword,
            IFullBackupRestoreObserver observer)
    {
        mIBackupManager.fullBackupWithoutConfirm(fd, doApks, doObbs, doShared, doKeyValue, packages, encryptPassword, decryptPassword, observer);
    }
}
