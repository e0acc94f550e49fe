/*
 * Runnable posted after peer discovery failed to stop; it keeps the failing listener so that its
 * count is available when it runs, then calls stopPeerDiscovery with one attempt fewer.
 */
package com.velnenor.xperiatransfermobile.communication.wifi;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

class StopDiscoveryRetry implements Runnable {

    final StopDiscoveryListener stopListener;

    StopDiscoveryRetry(StopDiscoveryListener stopListener) {
        this.stopListener = stopListener;
    }

    @Override
    public void run() {
        TransferLogger.debug("XTMWifi", "Attempting to stop peer discovery, attempts left: " +
                stopListener.attemptsLeft);
        stopListener.controller.stopPeerDiscovery(stopListener.attemptsLeft - 1);
    }
}
