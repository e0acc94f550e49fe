/*
 * Starts the cloud extraction service and binds to it, passing itself as the service connection so
 * the inherited service handle can be used when cancelling. Both start methods start the service
 * before binding, so it keeps running after an unbind until stopExtraction calls stopService.
 * Cancelling asks the service to cancel and then runs the same unbind-and-stop path.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.cloud;

import android.content.Context;
import android.content.Intent;

import com.velnenor.xperiatransfermobile.content.sender.extraction.ExtractionServiceConnection;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Creates and binds and starts extraction services that extracts the cloud content.
 *
 */
public class CloudExtractionController extends ExtractionServiceConnection {

    @Override
    public void startExtraction(Context context) {
        Intent serviceIntent = new Intent(context, CloudExtractionService.class);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(serviceIntent);
        context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void startExtractionForContent(Context context, int contentId) {
        Intent serviceIntent = new Intent(context, CloudExtractionService.class);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The service reads this key and falls back to -1 when it is absent, so the key name must
        // match on both sides.
        serviceIntent.putExtra("contentId", contentId);
        context.startService(serviceIntent);
        context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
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
            // unbindService throws IllegalArgumentException when this connection is not bound,
            // such as on a second stop; the catch lets stopService still run.
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            TransferLogger.debug("Error unbinding extraction service, probably not bound any "
                    + "longer");
        }
        context.stopService(new Intent(context, CloudExtractionService.class));
    }

}
