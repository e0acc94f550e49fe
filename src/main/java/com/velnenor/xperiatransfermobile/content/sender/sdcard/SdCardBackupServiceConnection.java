package com.velnenor.xperiatransfermobile.content.sender.sdcard;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;

import com.velnenor.xperiatransfermobile.content.sdcard.SdCardTransferControllerListener;
import com.velnenor.xperiatransfermobile.content.sdcard.SdCardTransferServiceConnection;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;

/**
 * Implements ServiceConnection for the {@link SdCardBackupService}. Starts the
 * given service and binds to it in the constructor.
 */
public class SdCardBackupServiceConnection extends SdCardTransferServiceConnection {
    /**
     * Constructor. Starts the given service and binds to it.
     * @param context the context from where started and bound
     * @param listener the TransferControllerListener to be set in the service
     */
    public SdCardBackupServiceConnection(@NonNull Context context,
                @NonNull SdCardTransferControllerListener listener) {
        // Pass the listener to the base connection first, so it is already stored when the bind is
        // requested below.
        super(listener);
        Intent intent = new Intent(context, SdCardBackupService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When targeting Android O or later, a background app may not call startService, so
        // startForegroundService is used instead. The service then has to enter the foreground
        // promptly.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        // The service was also started, so it stays alive after unbinding until stopService runs.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void stopService(@NonNull Context context) {
        // unbindService throws IllegalArgumentException when this connection is no longer bound.
        // The exception is swallowed so that stopService below still runs.
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            TransferLog.d("Error unbinding SD Card Backup service, probably not bound any longer");
        }
        context.stopService(new Intent(context, SdCardBackupService.class));
    }
}
