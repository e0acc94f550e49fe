/*
 * Controls the SD card extraction service from the sending side. Each start call both starts the
 * service, so it keeps running on its own, and binds to it with this object as the connection,
 * which gives access to the inherited service reference. Cancelling asks the bound service to
 * cancel, then stops it; stopping unbinds first and then stops the service.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.sdcard;

import android.content.Context;
import android.content.Intent;

import com.velnenor.xperiatransfermobile.content.sender.extraction.ExtractionServiceConnection;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Starts, binds and stops the SD card extraction service.
 */
public class SdCardExtractionController extends ExtractionServiceConnection {

    @Override
    public void startExtraction(Context context) {
        Intent intent = new Intent(context, SdCardExtractionService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void startExtractionForContent(Context context, int contentId) {
        Intent intent = new Intent(context, SdCardExtractionService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Read back by SdCardExtractionService.onStartCommand; without this extra the service uses
        // -1.
        intent.putExtra("contentId", contentId);
        context.startService(intent);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void cancelExtraction(Context context) {
        if (service != null) {
            service.cancel();
        }
        TransferLogger.debug("Cancel extraction");
        stopExtraction(context);
    }

    @Override
    public void stopExtraction(Context context) {
        try {
            // Throws IllegalArgumentException when this connection is not bound, for example on a
            // second stop; it is caught so stopService below still runs.
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            TransferLogger.debug("Error unbinding extraction service, "
                    + "probably not bound any longer");
        }
        context.stopService(new Intent(context, SdCardExtractionService.class));
    }
}
