package com.velnenor.xperiatransfermobile.communication.wifi;

import android.net.wifi.p2p.WifiP2pManager;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * The purpose for this class is to have an ActionListener to pass as param to
 * connect on the WifiP2pManager
 */
class ConnectActionListener implements WifiP2pManager.ActionListener {
    final WifiDirectManager controller;

    ConnectActionListener(WifiDirectManager controller) {
        this.controller = controller;
    }

    @Override
    public void onSuccess() {
        TransferLogger.debug("XTMWifi", "connecting to device...");
    }

    @Override
    public void onFailure(int reason) {
        TransferLogger.debug("XTMWifi", "connect to device failed, reason: " + reason);
        // A failed connect request is reported straight away, with no retry.
        controller.connectionListener.onConnectionLost();
    }
}
