/*
 * Starts the SD card extraction service, binds this connection to it, and ends it on cancel or
 * stop. Because the service is both started and bound, unbinding alone does not end it, so
 * stopService always follows the unbind. Cancelling first asks the bound service to cancel, if a
 * handle from the base class is held.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.sdcard;

import android.content.Context;
import android.content.Intent;

import com.velnenor.xperiatransfermobile.content.sender.extraction.BaseExtractionServiceConnection;
import com.velnenor.xperiatransfermobile.util.TransferLog;

/**
 * A SdCardExtractionServiceConnection starts a {@link SdCardExtractionService}, binds to it,
 * and handles services lifecycle.
 */
public class SdCardExtractionServiceConnection extends BaseExtractionServiceConnection {

    @Override
    public void startExtraction(Context context) {
        Intent intent = new Intent(context, SdCardExtractionService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
        // Starting before binding keeps the service running after this connection unbinds, until
        // stopService is called.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void startExtraction(Context context, int contentType) {
        Intent intent = new Intent(context, SdCardExtractionService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Adds the content type under the "contentId" key; the rest matches the no-argument
        // variant.
        intent.putExtra("contentId", contentType);
        context.startService(intent);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void cancelExtraction(Context context) {
        // With no service handle yet, the in-service cancel is skipped and the service is only
        // stopped.
        if (mService != null) {
            mService.cancel();
        }
        TransferLog.d("Cancel extraction");
        stopService(context);
    }

    @Override
    public void stopService(Context context) {
        // unbindService throws IllegalArgumentException when this connection is not bound;
        // catching it lets the stopService call below still run.
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            TransferLog.d("Error unbinding extraction service, "
                    + "probably not bound any longer");
        }
        context.stopService(new Intent(context, SdCardExtractionService.class));
    }
}
