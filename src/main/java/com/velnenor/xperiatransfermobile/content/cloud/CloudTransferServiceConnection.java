package com.velnenor.xperiatransfermobile.content.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnenor.xperiatransfermobile.content.sender.cloud.CloudTransferControllerListener;
import com.velnenor.xperiatransfermobile.ui.receiver.CloudTransferState;

/**
 * Service connection for XPC transfer through cloud.
 */
public abstract class CloudTransferServiceConnection implements ServiceConnection {

    private CloudTransferControllerListener mListener;

    /**
     * Null until onServiceConnected runs, and again after onServiceDisconnected.
     */
    protected CloudTransferService mService;

    public CloudTransferServiceConnection(CloudTransferControllerListener listener) {
        mListener = listener;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        mService = null;
    }

    /**
     * Resumes the transfer if connected to the Service.
     */
    public void resumeTransfer() {
        // There is no null check here or in startTransfer and changeState, so call these only
        // after onServiceConnected.
        mService.resumeTransfer();
    }

    /**
     * Starts the transfer if connected to the Service.
     */
    public void startTransfer() {
        mService.startTransfer();
    }

    /**
     * Stops the transfer if connected to the Service.
     *
     * @param context to unbind the service
     * @param delete true to cancel the transfer and stop the service, false to pause it
     */
    public void cancelTransfer(Context context, boolean delete) {
        // Without a connection there is nothing to cancel or pause, but a delete request still
        // reaches stopService below.
        if (mService != null) {
            if (delete) {
                mService.cancel();
            } else {
                mService.pause();
            }
        }
        if (delete) {
            stopService(context);
        }
    }

    /**
     * Change transfer state.
     *
     * @param state the state
     */
    public void changeState(CloudTransferState state) {
        mService.changeState(state);
    }

    @Override
    public void onServiceConnected(ComponentName className,
            IBinder localBinder) {
        CloudTransferServiceBinder binder = (CloudTransferServiceBinder) localBinder;
        mService = binder.getService();
        // The listener is set before onServiceConnected, so callbacks triggered by that call
        // already reach it.
        mService.setTransferControllerListener(mListener);
        mService.onServiceConnected();
    }

    /**
     * Stop service.
     *
     * @param context the context
     */
    public abstract void stopService(Context context);
}
