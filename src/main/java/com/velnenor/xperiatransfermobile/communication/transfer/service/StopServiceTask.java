/*
 * Runnable that takes the cloud service out of the foreground, removing its notification because
 * the argument is true, and then stops the service.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

class StopServiceTask implements Runnable {
    final ICloudConnectionService cloudConnectionService;

    StopServiceTask(ICloudConnectionService cloudConnectionService) {
        this.cloudConnectionService = cloudConnectionService;
    }

    @Override
    public void run() {
        cloudConnectionService.stopForeground(true);
        cloudConnectionService.stopSelf();
    }
}
