package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws the pairing screen when the Wi-Fi Direct or NFC adapter state changes.
 */
class ConnectionStateReceiver extends BroadcastReceiver {

    final WifiPairActivityBase activity;

    ConnectionStateReceiver(WifiPairActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.refreshPairingState();
    }
}
