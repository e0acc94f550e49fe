/*
 * Starts the upload service and binds this connection to it, so the inherited connection callbacks
 * serve the listener; stopService undoes both, unbinding first and then stopping the service.
 */
package com.velnenor.xperiatransfermobile.content.sender.cloud;

import android.content.Context;
import android.content.Intent;

import com.velnenor.xperiatransfermobile.content.cloud.CloudTransferServiceConnection;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;

/**
 * Service Connection used for uploading to the cloud.
 */
public class UploadServiceConnection extends CloudTransferServiceConnection {

    /**
     * Creates a new UploadServiceConnection.
     *
     * @param context the context to bind to
     * @param listener listener for the UploadService
     */
    public UploadServiceConnection(Context context, CloudTransferControllerListener listener) {

        super(listener);

        Intent uploadService = new Intent(context, UploadService.class);
        uploadService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When this check passes, the service is started as a foreground service, which Android
        // requires to call startForeground soon after it starts.
        if (DeviceManager.isTargetSdkOrHigher(26)) {
            context.startForegroundService(uploadService);
        } else {
            context.startService(uploadService);
        }

        // Because the service was also started, it keeps running after unbinding until stopService
        // is called.
        context.bindService(uploadService, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void stopService(Context context) {
        try {
            // Android throws IllegalArgumentException if this connection is not bound, so it is
            // caught and stopping still happens.
            context.unbindService(this);
        } catch (IllegalArgumentException ex) {
            TransferLog.d("Error unbinding upload service, probably not bound any longer");
        }
        context.stopService(new Intent(context, UploadService.class));
    }
}
