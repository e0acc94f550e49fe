package com.velnenor.xperiatransfermobile.content.sdcard;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnenor.xperiatransfermobile.content.TransferStatus;

/**
 * This is an abstract implementation of the transfer ServiceConnection.
 * It is used to connect to a transfer service
 * when performing a sd card transfer.
 */
public abstract class SdCardServiceConnection implements ServiceConnection {

    /**
     * The local service instance that this class is connected to.
     */
    protected SdCardTransferService service;

    /**
     * Handed to the service every time it connects.
     */
    private SdCardTransferListener listener;

    /**
     * Constructor.
     *
     * @param listener The listener that will be informed about status changes.
     */
    public SdCardServiceConnection(final SdCardTransferListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // After disconnect, only resetService checks for null. startTransfer and forwardState need
        // a connected service.
        service = null;
    }

    /**
     * Starts the sd card transfer on the TransferService.
     */
    public void startTransfer() {
        service.startTransfer();
    }

    /**
     * Cancels the running transfer and, if asked, starts the service again.
     *
     * @param context The context of the application.
     * @param begin Indicates if the service should be started again.
     */
    public void resetService(final Context context, final boolean begin) {
        if (service != null) {
            // Cancels only if connected. With begin set, the service is started either way.
            service.cancelTransfer();
        }
        if (begin) {
            startService(context);
        }
    }

    /**
     * Forwards the current transfer status to the service.
     *
     * @param state The transfer status.
     * @param data  Additional data
     */
    public void forwardState(final TransferStatus state, final Object data) {
        service.setTransferState(state, data);
    }

    /**
     * Start a new service, if needed.
     * It is up to the the concrete implementation of this class
     * to define where and how this service is started.
     *
     * @param ctx A valid application context.
     */
    public abstract void startService(final Context ctx);

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        // The binder must be an SdCardBinder from the same process, or this cast fails.
        service = ((SdCardBinder) binder).getService();
        service.setListener(listener);
        // Calling onServiceBound right after binding makes the new listener receive onServiceBound
        // at once.
        service.onServiceBound();
    }
}
