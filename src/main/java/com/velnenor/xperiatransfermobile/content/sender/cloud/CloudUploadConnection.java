package com.velnenor.xperiatransfermobile.content.sender.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velnenor.xperiatransfermobile.content.cloud.CloudServiceConnection;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * A class to handle the service connection for the upload service
 */
public class CloudUploadConnection extends CloudServiceConnection {

    /**
     * Constructor
     *
     * @param context    The context to use.
     * @param listener   The listener to notify.
     */
    public CloudUploadConnection(Context context, UploadListener listener) {
        super(listener);

        Intent intent = new Intent(context, UploadService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // From Android O an app in the background may not use startService, so
        // startForegroundService is used there. The platform then requires the started service to
        // call startForeground soon after.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        // The service is started as well as bound, so it keeps running after an unbind until
        // stopService is called.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds from and stops the {@link UploadService}.
     */
    @Override
    public void onConnected(Context context) {

        // unbindService throws IllegalArgumentException when this connection is not bound, so a
        // repeated call only logs.
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            TransferLogger.debug("Error unbinding upload service, probably not bound any longer");
        }

        context.stopService(new Intent(context, UploadService.class));
    }
}
