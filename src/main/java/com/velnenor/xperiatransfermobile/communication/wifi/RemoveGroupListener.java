package com.velnenor.xperiatransfermobile.communication.wifi;

import android.net.wifi.p2p.WifiP2pManager;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * The purpose for this class is to have an ActionListener to pass as param to
 * removeGroup on the WifiP2pManager
 */
class RemoveGroupListener implements WifiP2pManager.ActionListener {
    /**
     * Kept as a reference only; neither callback reads it.
     */
    final WifiGroupRemover groupListener;

    RemoveGroupListener(WifiGroupRemover groupListener) {
        this.groupListener = groupListener;
    }

    @Override
    public void onSuccess() {
        TransferLogger.debug("XTMWifi", "removing group succeeded");
    }

    @Override
    public void onFailure(int reason) {
        // Failure is only logged. No retry is scheduled, unlike the discovery and cancel
        // listeners.
        TransferLogger.error("XTMWifi", "removing group failed, reason: " + reason);
    }
}
