package com.velnenor.xperiatransfermobile.content.sender.extraction;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.cloud.CloudStatusListener;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Provides a connection to the
 * {@link com.velnenor.xperiatransfermobile.content.sender.extraction.BaseExtractionService}.
 *
 * <p>
 * Typical usage example:<br>
 * 1.{@link #setListener}<br>
 * 2.{@link #startExtraction}<br>
 * 3.{@link #stopExtraction}<br>
 * Note that:<br>
 * 1. Set the listener before you start the service.<br>
 * 2. Always make sure to stop the service afterwards, otherwise it will keep running in the
 * background.<br>
 * </p>
 *
 */
public class ExtractionServiceConnection implements ServiceConnection {

    /**
     * Null until connected and again after a disconnect.
     */
    protected BaseExtractionService service;

    private ContentController.ContentRestoreListener listener;

    private CloudStatusListener cloudCallback;

    /**
     * Set listener to notify with progress updates.
     *
     * @param listener The listener to notify.
     */
    public void setListener(ContentController.ContentRestoreListener listener) {
        // Kept here as well, so a listener set before the connection is passed on in
        // onServiceConnected.
        this.listener = listener;
        if (service != null) {
            service.setListener(listener);
        }
    }

    /**
     * Starts and binds to the
     * {@link com.velnenor.xperiatransfermobile.content.sender.extraction.BaseExtractionService}.
     *
     * @param context {@link Context}
     */
    public void startExtraction(Context context) {
        Intent intent = new Intent(context, BaseExtractionService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Started as well as bound, so the service outlives an unbind until stopExtraction calls
        // stopService.
        context.startService(intent);

        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Starts and binds to the
     * {@link com.velnenor.xperiatransfermobile.content.sender.extraction.BaseExtractionService}
     * for a single content type.
     *
     * @param context   {@link Context}
     * @param contentId Id for the content type that will be extracted.
     */
    public void startExtractionForContent(Context context, int contentId) {
        Intent intent = new Intent(context, BaseExtractionService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The content type id travels as the "contentId" extra.
        intent.putExtra("contentId", contentId);
        context.startService(intent);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Cancels the
     * {@link com.velnenor.xperiatransfermobile.content.sender.extraction.BaseExtractionService}
     * and stops it.
     *
     * @param context {@link Context}
     */
    public void cancelExtraction(Context context) {
        // Before the connection there is no service to cancel, but the unbind and stop below still
        // run.
        if (service != null) {
            service.cancel();
        }
        TransferLogger.debug("Cancel extraction");
        stopExtraction(context);
    }

    /**
     * Unbinds and stops the
     * {@link com.velnenor.xperiatransfermobile.content.sender.extraction.BaseExtractionService}.
     *
     * @param context {@link Context}.
     */
    public void stopExtraction(Context context) {

        // unbindService throws IllegalArgumentException when not bound, for example on a second
        // stop.
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            TransferLogger.debug("Error unbinding extraction service, probably not bound any longer");
        }

        context.stopService(new Intent(context, BaseExtractionService.class));
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service == null) {
            return;
        }

        // The cast holds because the service returns an ExtractionBinder from onBind. The listener
        // and cloud callback set before connecting are pushed to the service here.
        this.service = ((ExtractionBinder) service).getService();
        this.service.setListener(listener);
        this.service.setCloudCallback(cloudCallback);
        TransferLogger.info("Connected to BaseExtractionService");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        TransferLogger.info("Disconnected from BaseExtractionService");
        // Cleared so that later setListener and cancel calls skip the disconnected service.
        this.service = null;
    }

    /**
     * Sets the {@link CloudStatusListener}.
     *
     * @param cloudCallback {@link CloudStatusListener}.
     */
    public void setCloudCallback(CloudStatusListener cloudCallback) {
        this.cloudCallback = cloudCallback;
    }
}
