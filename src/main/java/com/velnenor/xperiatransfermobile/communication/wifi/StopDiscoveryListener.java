/*
 * Handles a stop-peer-discovery result: success clears the manager's discovering flag, and a
 * failure posts a StopDiscoveryRetry that tries again with one attempt fewer, leaving the flag
 * unchanged meanwhile.
 */
package com.velnenor.xperiatransfermobile.communication.wifi;

import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * ActionListener for stopping peer discovery on the WifiP2pManager, retrying on failure.
 */
class StopDiscoveryListener implements WifiP2pManager.ActionListener {
    final WifiDirectManager controller;
    final int attemptsLeft;

    StopDiscoveryListener(WifiDirectManager controller, int attemptsLeft) {
        this.controller = controller;
        this.attemptsLeft = attemptsLeft;
    }

    @Override
    public void onSuccess() {
        TransferLogger.debug("XTMWifi", "Peer discovery successfully stopped.");
        controller.discovering = false;
    }

    @Override
    public void onFailure(int reason) {
        TransferLogger.debug("XTMWifi", "Peer discovery failed to stop, reason: " + reason);

        // There is no retry if Wi-Fi Direct is unsupported or the count is already 0; otherwise
        // the retry runs 50 ms later through a Handler on this thread's Looper.
        if (reason != WifiP2pManager.P2P_UNSUPPORTED && attemptsLeft != 0) {
            new Handler().postDelayed(new StopDiscoveryRetry(this), 50);
        }
    }
}
