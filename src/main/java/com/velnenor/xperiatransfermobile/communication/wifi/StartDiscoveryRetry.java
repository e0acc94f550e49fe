/*
 * Runnable posted after peer discovery failed to start; when run, it logs the count and calls
 * discoverPeers with the count minus one, so each retry uses up one attempt.
 */
package com.velnenor.xperiatransfermobile.communication.wifi;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

class StartDiscoveryRetry implements Runnable {
    final StartDiscoveryListener startListener;

    StartDiscoveryRetry(StartDiscoveryListener startListener) {
        this.startListener = startListener;
    }

    @Override
    public void run() {
        TransferLogger.debug("XTMWifi", "Attempting to start peer discovery, attempts: " + this.startListener.attemptsLeft);
        this.startListener.controller.discoverPeers(this.startListener.attemptsLeft - 1);
    }
}
