/*
 * Finishes start-up on the manager: it starts the heartbeat, flags a pending backup, loads the app
 * list for the current device's session, then sets state 4.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

class CompleteStartTask implements Runnable {
    final IosSyncManager service;

    CompleteStartTask(IosSyncManager service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.startHeartbeat();
        service.pendingBackup = true;
        service.syncHelper.loadAppList(service.syncHelper.getSession(service.device));
        service.setState(4, false);
    }
}
