/*
 * Binds a UI-side upload listener to the local CloudTransferService. On connection it unwraps the
 * service from the CloudTransferBinder, hands it the listener and then calls onServiceBound. The
 * service field stays null until then and is set back to null on disconnect. Methods such as
 * handleState use the service without a check, so they need a live connection. setForeground does
 * check, and still calls the subclass's onConnected when going to the foreground.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadListener;
import com.velnenor.xperiatransfermobile.ui.receiver.TransferState;

public abstract class CloudServiceConnection implements ServiceConnection
{
    private UploadListener sender;

    protected CloudTransferService service;

    public CloudServiceConnection(UploadListener sender)
    {
        this.sender = sender;
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        service = null;
    }

    public void pauseTransfer()
    {
        service.resumeTransfer();
    }

    public void resumeTransfer()
    {
        service.restartTransfer();
    }

    public void setForeground(Context context, boolean foreground)
    {
        if (service != null)
        {
            if (foreground)
            {
                service.stopConnectionMonitoring();
            }
            else
            {
                service.releaseConnectionMonitor();
            }
        }

        if (foreground)
        {
            onConnected(context);
        }
    }

    public void handleState(TransferState state)
    {
        service.updateState(state);
    }

    @Override
    public void onServiceConnected(ComponentName component, IBinder binder)
    {
        // The cast holds only when the bound service returns a CloudTransferBinder from its
        // onBind.
        CloudTransferBinder transferBinder = (CloudTransferBinder) binder;
        service = transferBinder.getService();
        // The listener is set first, so the service already has it when onServiceBound runs.
        service.setListener(sender);
        service.onServiceBound();
    }

    public abstract void onConnected(Context context);

}
