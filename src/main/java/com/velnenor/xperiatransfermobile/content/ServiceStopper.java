/*
 * Cleanup callback that stops the held OnTaskRemovedService through stopSelf only once the
 * temp-directory cleanup reports it has finished.
 */
package com.velnenor.xperiatransfermobile.content;

import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;

class ServiceStopper implements TempDirCleaner.CleanupCallback {
    final OnTaskRemovedService service;

    ServiceStopper(OnTaskRemovedService service) {
        this.service = service;
    }

    @Override
    public void onCleanedUp() {
        service.stopSelf();
    }
}
