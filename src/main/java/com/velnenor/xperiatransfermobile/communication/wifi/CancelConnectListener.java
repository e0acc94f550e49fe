/*
 * Handles a Wi-Fi Direct cancelConnect result: success is only logged, and a failure posts a
 * CancelConnectRetry that asks the manager to cancel again with one attempt fewer.
 */
package com.velnenor.xperiatransfermobile.communication.wifi;

import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Class to hold the attemptsLeft variable in scope
 */
class CancelConnectListener implements WifiP2pManager.ActionListener {
    final WifiDirectManager controller;
    final int attemptsLeft;

    CancelConnectListener(WifiDirectManager controller, int attemptsLeft) {
        this.controller = controller;
        this.attemptsLeft = attemptsLeft;
    }

    @Override
    public void onSuccess() {
        TransferLogger.debug("XTMWifi", "cancelConnect succeeded.");
    }

    @Override
    public void onFailure(int reason) {
        TransferLogger.debug("XTMWifi", "cancelConnect failed, reason: " + reason);

        // There is no retry if Wi-Fi Direct is unsupported or the count is already 0; otherwise
        // the retry runs 50 ms later through a Handler on this thread's Looper.
        if (reason != WifiP2pManager.P2P_UNSUPPORTED && attemptsLeft != 0) {
            new Handler().postDelayed(new CancelConnectRetry(this), 50);
        }
    }
}
