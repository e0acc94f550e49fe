/*
 * Broadcast receiver that finishes the held activity whenever a broadcast it is registered for
 * arrives, ignoring the intent's contents.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class TransitionFinishReceiver extends BroadcastReceiver {
    private final TransitionActivity activity;

    TransitionFinishReceiver(TransitionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }

}
