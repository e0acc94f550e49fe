/*
 * Starts, binds to, cancels and stops the cloud extraction service for the sender side, optionally
 * passing a content id. The service is both started and bound, so shutting it down takes an unbind
 * and a stopService call. Cancelling asks the bound service to cancel before shutting it down.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.cloud;

import android.content.Context;
import android.content.Intent;

import com.velnenor.xperiatransfermobile.content.sender.extraction.BaseExtractionServiceConnection;
import com.velnenor.xperiatransfermobile.util.TransferLog;

/**
 * Service connection for the extraction service.
 */

public class CloudExtractionServiceConnection extends BaseExtractionServiceConnection {
    @Override
    public void startExtraction(Context context) {
        Intent intent = new Intent(context, CloudExtractionService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
        // Starting keeps the service running on its own, while binding hands this connection a
        // reference to it.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void startExtraction(Context context, int contentId) {
        Intent intent = new Intent(context, CloudExtractionService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The service reads the content id from the extra keyed "contentId".
        intent.putExtra("contentId", contentId);
        context.startService(intent);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void cancelExtraction(Context context) {
        // With no service reference held, cancelling only unbinds and stops the service.
        if (mService != null) {
            mService.cancel();
        }
        TransferLog.d("Cancel extraction");
        stopService(context);
    }

    @Override
    public void stopService(Context context) {
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound, for
            // example on a second stop, so the catch lets stopService still run.
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            TransferLog.d("Error unbinding extraction service, probably not bound any longer");
        }
        // Once unbound and stopped, the service has nothing keeping it alive.
        context.stopService(new Intent(context, CloudExtractionService.class));
    }
}
