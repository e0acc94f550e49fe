/*
 * Handles the result of starting Wi-Fi Direct peer discovery. On success it requests the current
 * peer list, delivered to the manager itself, and marks the manager as discovering; on failure it
 * schedules a StartDiscoveryRetry 50 ms later.
 */
package com.velnenor.xperiatransfermobile.communication.wifi;

import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

class StartDiscoveryListener implements WifiP2pManager.ActionListener {
    final int attemptsLeft;
    final WifiDirectManager controller;

    StartDiscoveryListener(WifiDirectManager controller, int attemptsLeft) {
        this.controller = controller;
        this.attemptsLeft = attemptsLeft;
    }

    @Override
    public void onSuccess() {
        TransferLogger.debug("XTMWifi", "peer discovery successfully started!");
        this.controller.manager.requestPeers(this.controller.channel, this.controller);
        this.controller.discovering = true;
    }

    @Override
    public void onFailure(int reason) {
        TransferLogger.debug("XTMWifi", "peer discovery failed to start, reason: " + reason);
        // There is no retry if Wi-Fi Direct is unsupported or the count minus one is 0, so a
        // listener holding 1 gives up.
        if (reason != WifiP2pManager.P2P_UNSUPPORTED && this.attemptsLeft - 1 != 0) {
            new Handler().postDelayed(new StartDiscoveryRetry(this), 50);
        }
    }
}
