/*
 * When the manager has a device with an ID, it deletes the backup directory named after that ID
 * under the app's iOS backup root and records the ID as the cache's backup ID.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;

class SaveDeviceNameTask implements Runnable {
    final IosSyncManager service;

    SaveDeviceNameTask(IosSyncManager service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.device != null && service.device.getDeviceId() != null) {
            StorageFileUtils.deleteRecursively(new java.io.File(TransferApplication.iosBackupDir, service.device.getDeviceId()));
            com.velnenor.xperiatransfermobile.content.extraction.BackupCache.getInstance().setBackupId(service.device.getDeviceId());
        }
    }
}
