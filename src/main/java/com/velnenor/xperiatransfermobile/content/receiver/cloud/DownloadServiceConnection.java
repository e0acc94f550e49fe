/*
 * Starts DownloadService and binds to it, handing the listener to the base connection. On target
 * SDK O or higher the service is started as a foreground service. stopService unbinds, logging an
 * IllegalArgumentException if the binding is already gone, and then stops the service.
 */
package com.velnenor.xperiatransfermobile.content.receiver.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velnenor.xperiatransfermobile.content.cloud.CloudTransferServiceConnection;
import com.velnenor.xperiatransfermobile.content.sender.cloud.CloudTransferControllerListener;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;

public class DownloadServiceConnection extends CloudTransferServiceConnection {

    public DownloadServiceConnection(Context context, CloudTransferControllerListener listener) {
        super(listener);
        Intent intent = new Intent(context, DownloadService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        // Binding happens after the start call, and BIND_AUTO_CREATE also creates the service if
        // needed.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void stopService(Context context) {
        try {
            // Unbinding a connection that is no longer bound throws IllegalArgumentException; it
            // is only logged, so the service is still stopped.
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            TransferLog.e("Error unbinding download service, probably not bound any longer");
        }
        context.stopService(new Intent(context, DownloadService.class));
    }
}
