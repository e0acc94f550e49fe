/*
 * Receives the result of deleting a persistent Wi-Fi Direct group on behalf of WifiDirectManager.
 */
package com.velnenor.xperiatransfermobile.communication.wifi;

import android.net.wifi.p2p.WifiP2pManager;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

class PersistentGroupListener implements WifiP2pManager.ActionListener {
    final WifiDirectManager manager;

    PersistentGroupListener(WifiDirectManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure(int reason) {
        TransferLogger.error("XTMWifi", "deleting persistent group failed, reason: " + reason);
    }

    @Override
    public void onSuccess() {
        TransferLogger.debug("XTMWifi", "removing persistent group succeeded");
        // Clearing the flag stops later disconnects from deleting the same group again until new
        // group info sets it.
        manager.hasPersistentGroup = false;
    }
}
