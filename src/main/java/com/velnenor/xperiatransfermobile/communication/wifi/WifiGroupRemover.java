package com.velnenor.xperiatransfermobile.communication.wifi;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Class to listen for information about the Wifi group. If the group info exists
 * and the manager and channel are set, this will call removeGroup on the WifiP2pManager
 */
class WifiGroupRemover implements WifiP2pManager.GroupInfoListener {

    /**
     * Held for its manager and channel fields; this class keeps no state of its own.
     */
    final WifiDirectManager controller;

    WifiGroupRemover(WifiDirectManager controller) {
        this.controller = controller;
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        // A null group means there is nothing to remove, and without a manager or channel the call
        // cannot be made, so nothing happens.
        if (group != null && controller.manager != null && controller.channel != null) {
            TransferLogger.debug("XTMWifi", "calling removeGroup");
            controller.manager.removeGroup(controller.channel,
                    new RemoveGroupListener(this));
        }
    }
}
