/*
 * Connects a caller to ExtractionService. startExtraction starts and binds the service, and once
 * the binder arrives the stored callback and cloud session are handed to it. A callback set later
 * is forwarded at once if already connected, so it may be set before or after binding. Cancelling
 * cancels the running extraction, then unbinds and stops the service.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.xtd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnenor.xperiatransfermobile.content.cloud.CloudStatusListener;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Starts, binds and stops the ExtractionService and passes the callbacks to it.
 */
public class ExtractionServiceConnection implements ServiceConnection {

    private Context context;
    private ExtractionCallback callback;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every use checks for
     * null.
     */
    private ExtractionService service;
    private CloudStatusListener cloudSession;

    public ExtractionServiceConnection(Context context) {
        this.context = context;
    }

    public void setCallback(ExtractionCallback callback) {
        this.callback = callback;
        if (service != null) {
            service.setCallback(callback);
        }
    }

    public void startExtraction() {
        TransferLogger.debug("Start extraction");
        Intent intent = new Intent(context, ExtractionService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void cancelExtraction() {
        if (service != null) {
            service.cancelExtraction();
        }
        TransferLogger.debug("Cancel extraction");
        stopExtraction();
    }

    public void stopExtraction() {
        try {
            // Throws IllegalArgumentException if this connection is not bound; it is caught so
            // stopService still runs.
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            TransferLogger.debug("Error unbinding extraction service, "
                    + "probably not bound any longer");
        }
        context.stopService(new Intent(context, ExtractionService.class));
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        TransferLogger.info("Try to Connected to ExtractionService");
        if (binder == null) {
            return;
        }
        // The cast holds because ExtractionService.onBind returns an ExtractionBinder in this
        // process.
        service = ((ExtractionBinder) binder).getService();
        service.setCallback(callback);
        // Unlike setCallback, setCloudSession only stores its value, so this is where the service
        // receives it.
        service.setCloudSession(cloudSession);
        TransferLogger.info("Connected to ExtractionService");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        TransferLogger.info("Disconnected from ExtractionService");
        service = null;
    }

    public void setCloudSession(CloudStatusListener cloudStatus) {
        this.cloudSession = cloudStatus;
    }
}
