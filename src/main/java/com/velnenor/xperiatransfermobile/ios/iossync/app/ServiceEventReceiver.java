/*
 * Broadcast receiver that stops the background service on every broadcast it receives, without
 * checking the intent's action or extras.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ServiceEventReceiver extends BroadcastReceiver {
    final IOSBackgroundService service;

    ServiceEventReceiver(IOSBackgroundService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.stopService();
    }
}
