/*
 * Runnable that logs a debug line and asks the command-center service to scan again for connected
 * devices.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

class RecheckUsbTask implements Runnable {
    final IOSCommandCenterService service;

    RecheckUsbTask(IOSCommandCenterService service) {
        this.service = service;
    }

    @Override
    public void run() {
        TransferLogger.debug("recheck USB");
        service.scanConnectedDevices();
    }
}
