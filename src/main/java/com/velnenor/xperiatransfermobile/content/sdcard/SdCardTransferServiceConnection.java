package com.velnenor.xperiatransfermobile.content.sdcard;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.xperiatransfermobile.content.State;

/**
 * Class handling the service connection. Forwards the actions to the service.
 */
public abstract class SdCardTransferServiceConnection implements ServiceConnection {

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. startTransfer and
     * changeState use it unchecked, so call them only while connected.
     */
    protected SdCardTransferService mService;
    private SdCardTransferControllerListener mListener;

    /**
     * Instantiates a implementation of the ServiceConnection interface.
     *
     * @param listener The listener that is handed to the service once connected
     */
    public SdCardTransferServiceConnection(@NonNull SdCardTransferControllerListener listener) {

        mListener = listener;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

        mService = null;
    }

    /**
     * Calls the method used to start a transfer to the service.
     */
    public void startTransfer() {

        mService.startTransfer();
    }

    /**
     * Cancel any ongoing transfer and stop the service.
     * @param context current context
     * @param callStopService to stop service or not
     */
    public void cancelTransfer(@NonNull Context context, boolean callStopService) {

        // When not bound, cancel is skipped, but the service is still stopped if requested.
        if (mService != null) {
            mService.cancel();
        }
        if (callStopService) {
            stopService(context);
        }
    }

    /**
     * Stops the service.
     *
     * @param context The context used for stopping the service
     */
    public abstract void stopService(@NonNull Context context);

    /**
     * Asks the service to change its state.
     *
     * @param state  The new state.
     * @param object An additional object, can be null.
     */
    public void changeState(@NonNull State state, @Nullable Object object) {

        mService.changeState(state, object);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {

        // The binder must be an SdCardTransferServiceBinder or the cast throws.
        mService = ((SdCardTransferServiceBinder) binder).getService();
        // The listener is set before the service finishes its setup, so callbacks raised during
        // setup reach it.
        mService.setTransferControllerListener(mListener);

        // Now we are successfully bound to the service, let it finish its setup
        mService.onServiceConnected();
    }
}
