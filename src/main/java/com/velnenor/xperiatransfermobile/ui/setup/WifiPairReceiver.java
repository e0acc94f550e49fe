package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for {@link WifiPairActivity} that notifies the activity when a broadcast is
 * received.
 */
class WifiPairReceiver extends BroadcastReceiver {

    final WifiPairActivity activity;

    /**
     * Constructs the WifiPairReceiver instance.
     * @param activity Reference to {@code WifiPairActivity}.
     */
    WifiPairReceiver(WifiPairActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast is handled the same way. The intent action is not checked, so filtering
        // depends on how the receiver is registered.
        activity.handleWifiChange();
    }

}
