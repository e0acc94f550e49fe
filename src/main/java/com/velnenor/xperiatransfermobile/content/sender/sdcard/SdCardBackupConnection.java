/*
 * Starts the SD card backup service and binds to it in the constructor, with this object as the
 * binding's connection callbacks. Later, startService tears both down by unbinding and then
 * stopping the same service.
 */
package com.velnenor.xperiatransfermobile.content.sender.sdcard;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velnenor.xperiatransfermobile.content.sdcard.SdCardServiceConnection;
import com.velnenor.xperiatransfermobile.content.sdcard.SdCardTransferListener;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Handles connection with SD card backup service.
 */
public class SdCardBackupConnection extends SdCardServiceConnection {

    /**
     * Constructor. Starts and binds the SD card backup service.
     * @param context Context used to start and bind the service.
     * @param transferListener A transfer listener implementation.
     */
    public SdCardBackupConnection(Context context, SdCardTransferListener transferListener) {
        super(transferListener);
        Intent backupServiceIntent = new Intent(context, SdCardBackupService.class);

        backupServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The service is started with startForegroundService when DeviceManager reports Android O
        // or higher, and with startService otherwise.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            context.startForegroundService(backupServiceIntent);
        } else {
            context.startService(backupServiceIntent);
        }
        // Binding happens after the start call, so the service keeps running on its own if the
        // binding goes away. BIND_AUTO_CREATE would also create the service if it were not yet
        // running.
        context.bindService(backupServiceIntent, this, Service.BIND_AUTO_CREATE);
    }

    @Override
    public void startService(Context context) {
        // Unbinding throws IllegalArgumentException when this connection is no longer registered.
        // That case is only logged, so the service is still stopped on the next line.
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException iae) {
            TransferLogger.debug("Error unbinding SD Card Backup service, probably not bound any "
                    + "longer");
        }
        context.stopService(new Intent(context, SdCardBackupService.class));
    }
}
