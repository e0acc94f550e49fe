/*
 * Runnable that deletes the cloud service's target directory and everything beneath it.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfermobile.util.StorageFileUtils;

import java.io.File;

class DeleteFileTask implements Runnable {
    final ICloudConnectionService cloudService;

    DeleteFileTask(ICloudConnectionService cloudService) {
        this.cloudService = cloudService;
    }

    @Override
    public void run() {
        // Reading the path and deleting both happen while holding the service's monitor, so other
        // code synchronized on the service cannot interleave with the delete.
        synchronized (cloudService) {
            File target = new File(cloudService.getTargetDirectory());
            StorageFileUtils.deleteRecursively(target);
        }
    }
}
