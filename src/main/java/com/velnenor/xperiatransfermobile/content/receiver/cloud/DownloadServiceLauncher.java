/*
 * Starts the download service and binds to it in one step; onConnected() later unbinds and stops
 * it.
 */
package com.velnenor.xperiatransfermobile.content.receiver.cloud;

import android.content.Context;
import android.content.Intent;

import com.velnenor.xperiatransfermobile.content.cloud.CloudServiceConnection;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadListener;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Triggers a download from the cloud by both starting and binding to the download service.
 */
public class DownloadServiceLauncher extends CloudServiceConnection {

    public DownloadServiceLauncher(Context context, UploadListener callback) {
        super(callback);
        Intent intent = new Intent(context, DownloadService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Targets of API level 26 or higher start it as a foreground service, older ones with a
        // plain start.
        if (DeviceManager.isTargetSdkOrHigher(26)) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        // BIND_AUTO_CREATE creates the service if it is not running yet.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onConnected(Context context) {
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            TransferLogger.error("Error unbinding download service, probably not bound any longer");
        }
        context.stopService(new Intent(context, DownloadService.class));
    }

}
