/*
 * Starts and binds the SD card restore service as soon as the connection is constructed, and
 * unbinds and stops it in stopService; the binding callbacks themselves come from the
 * SdCardTransferServiceConnection superclass.
 */
package com.velnenor.xperiatransfermobile.content.receiver.sdcard;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;

import com.velnenor.xperiatransfermobile.content.sdcard.SdCardTransferControllerListener;
import com.velnenor.xperiatransfermobile.content.sdcard.SdCardTransferServiceConnection;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;

/**
 * Service connection for SD card restore.
 */
public class SdCardRestoreServiceConnection extends SdCardTransferServiceConnection {

    /**
     * Create a service for restore from the SD card.
     * @param context Context.
     * @param listener Callback listener.
     */
    public SdCardRestoreServiceConnection(@NonNull Context context,
            @NonNull SdCardTransferControllerListener listener) {
        super(listener);
        Intent serviceIntent = new Intent(context, SdCardRestoreService.class);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Apps targeting Android O or later must start the service with startForegroundService,
        // which requires the service to call startForeground soon after.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
        // The service is started before binding, so it keeps running beyond the binding.
        // BIND_AUTO_CREATE creates it if it is not yet running.
        context.bindService(serviceIntent, SdCardRestoreServiceConnection.this,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void stopService(@NonNull Context context) {
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound. A
            // repeated stop is therefore only logged, and the service is stopped either way.
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            TransferLog.e("Error unbinding Sd Card restore service, probably"
                + " not bound any longer");
        }
        Intent serviceIntent = new Intent(context, SdCardRestoreService.class);
        context.stopService(serviceIntent);
    }
}
