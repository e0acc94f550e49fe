/*
 * Clears the shared backup cache while holding the background service's monitor, so it cannot
 * overlap other code synchronized on that same instance.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

class FlushDataTask implements Runnable {
    final IOSBackgroundService service;

    FlushDataTask(IOSBackgroundService service) {
        this.service = service;
    }

    @Override
    public void run() {
        synchronized (service) {
            com.velnenor.xperiatransfermobile.content.extraction.BackupCache.getInstance().clearBackup();
        }
    }
}
