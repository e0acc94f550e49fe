/*
 * Runs after a reconnect wait: if the manager still holds a USB mux device and is not busy, it
 * marks that device detached and passes it to onDeviceRemoved.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import com.velnenor.xperiatransfermobile.ios.iossync.mux.UsbMuxDevice;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

class ReconnectTimeoutTask implements Runnable {
    final IosSyncManager service;

    ReconnectTimeoutTask(IosSyncManager service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.device != null && (service.device instanceof UsbMuxDevice) && !service.isBusy()) {
            TransferLogger.debug("Reconnect timeout, detach mDevice.");
            ((UsbMuxDevice) service.device).setAttached(false);
            service.onDeviceRemoved(service.device);
        }
    }
}
