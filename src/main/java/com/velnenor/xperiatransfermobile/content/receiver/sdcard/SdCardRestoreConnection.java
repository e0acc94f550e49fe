/*
 * Constructing the connection starts the SD card restore service and binds to it. startService
 * does the reverse: it unbinds and stops that service.
 */
package com.velnenor.xperiatransfermobile.content.receiver.sdcard;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velnenor.xperiatransfermobile.content.sdcard.SdCardServiceConnection;
import com.velnenor.xperiatransfermobile.content.sdcard.SdCardTransferListener;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * SdCardRestoreConnection class to handle restore of content from an SD card.
 */
public class SdCardRestoreConnection extends SdCardServiceConnection {
    public SdCardRestoreConnection(Context context, SdCardTransferListener sdCardUseCase) {
        super(sdCardUseCase);
        Intent intent = new Intent(context, SdCardRestoreService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From target SDK O, apps are restricted from starting background services with
        // startService, so startForegroundService is used. The started service must then enter the
        // foreground promptly.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        // BIND_AUTO_CREATE creates the service if it is not running, and this object receives the
        // connection callbacks.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void startService(Context context) {
        // Unbinding a connection that is not bound throws IllegalArgumentException. Catching it
        // lets stopService still run.
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            TransferLogger.error("Error unbinding Sd Card restore service, probably not bound any longer");
        }
        context.stopService(new Intent(context, SdCardRestoreService.class));
    }
}
