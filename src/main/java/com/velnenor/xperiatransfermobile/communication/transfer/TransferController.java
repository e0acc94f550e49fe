package com.velnenor.xperiatransfermobile.communication.transfer;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.velnenor.xperiatransfermobile.communication.event.CommunicationEvent;
import com.velnenor.xperiatransfermobile.communication.socket.Connection;
import com.velnenor.xperiatransfermobile.communication.transfer.service.ReceiverService;
import com.velnenor.xperiatransfermobile.communication.transfer.service.SenderService;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.List;

/**
 * Class used to start and stop communication and transfer between two devices.
 */
public class TransferController implements ServiceConnection {
    private Context context;
    /**
     * Chooses which service is started, bound and stopped. Change it only before
     * startPreparations, because releaseListener stops the class chosen by the current value.
     */
    private boolean sendMode = false;
    private TransferListener listener;

    private SenderService senderService;
    private ReceiverService receiverService;
    protected AppEncryption peerInfo;

    /**
     * Constructor.
     * @param context The Android context.
     */
    public TransferController(Context context) {
        this.context = context;
    }

    /**
     * Method to be used as API for setting listener.
     * @param listener listener listener to set.
     */
    public void setListener(TransferListener listener) {
        this.listener = listener;
    }

    /**
     * Method to be used as API for setting send mode.
     * @param sendMode true if device should be seen as sender, else as receiver.
     */
    public void setSendMode(boolean sendMode) {
        this.sendMode = sendMode;
    }

    /**
     * Method to be used as API for un-setting listener.
     * Unbinds Senderservice or Receiverservice.
     * Stops Senderservice or Receiverservice
     */
    public void releaseListener(TransferListener listener) {
        // Only the current listener can release; a call with any other listener is ignored.
        if (listener != this.listener) {
            return;
        }

        // Cleared before unbinding, so a late onServiceConnected sees no listener. unbindService
        // throws IllegalArgumentException when not bound.
        this.listener = null;
        senderService = null;
        receiverService = null;
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            TransferLogger.debug("Error unbinding service, probably not bound any longer");
        }
        context.stopService(new Intent(context, sendMode ? SenderService.class :
                ReceiverService.class));
    }

    /**
     * Method to be used as API for starting the transfer preparations
     * (starts and binds the sender or receiver service).
     */
    public void startPreparations() {
        TransferLogger.debug("TransferController.startTransferPreparations");
        // If a service is already bound, nothing is started again and the listener is told it is
        // connected at once.
        if (senderService == null && receiverService == null) {
            Intent prepareService = new Intent(context, sendMode ?
                    SenderService.class : ReceiverService.class);
            // From Android O on, a background start must use startForegroundService. The service
            // is also started, not only bound, so it outlives unbinding until stopService.
            if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
                context.startForegroundService(prepareService);
            } else {
                context.startService(prepareService);
            }
            context.bindService(prepareService, this, Context.BIND_AUTO_CREATE);
        } else if (listener != null) {
            listener.onConnected();
        }
    }

    /**
     * Method to be used as API for setting the connection between client and server.
     * @param connection connection to set.
     */
    public void setConnection(Connection connection) {
        // The service field is set only in onServiceConnected, so call this only after
        // onConnected.
        if (sendMode) {
            senderService.setConnection(connection);
        } else {
            receiverService.setConnection(connection);
        }
    }

    /**
     * Method to be used as API for starting the greeting between sender and receiver.
     * @param peerInfo Used to send and receive greetings.
     */
    public void greetReceiver(AppEncryption peerInfo) {
        TransferLogger.debug("TransferController.greetReceiver");
        this.peerInfo = peerInfo;
        // In send mode with no sender bound, this reports an error unless a receiver service is
        // bound.
        if (sendMode && senderService != null) {
            senderService.greet(this.peerInfo);
        } else if (receiverService != null) {
            receiverService.startForegroundNotification();
            receiverService.requestHomeGridSize();
        } else {
            // Stops the service, then notifies the listener.
            onTransferError(new TransferError(TransferError.TransferErrorType.CONNECTION_INTERRUPTED,
                    null));
        }
    }

    /**
     * Sends the extracted content's information to the receiver, which ends the greeting.
     */
    public void startExtraction() {
        senderService.connect();
    }

    /**
     * Method to be used as API for starting transfer.
     * @param items list of items to be transferred.
     */
    public void startTransfer(List<ContentItem> items) {
        TransferLogger.debug("TransferController.startTransfer");
        // Like setConnection, this needs the matching service bound.
        if (sendMode) {
            senderService.startTransfer();
        } else {
            receiverService.startTransfer(items);
        }
    }

    /**
     * Method to be used as API for stopping client/server communication.
     * Stops Senderservice or Receiverservice.
     */
    public void stopService() {
        TransferLogger.debug("TransferController.stopSenderOrReceiverService");
        if (sendMode && senderService != null) {
            senderService.cleanup();
        } else if (receiverService != null) {
            receiverService.stop();
        }
    }

    /**
     * Method to be used as API for ending the session between client and server.
     */
    public void sayGoodBye() {
        TransferLogger.debug("TransferController.sayGoodBye");
        if (sendMode && senderService != null) {
            senderService.sayGoodBye();
        } else if (receiverService != null) {
            receiverService.sayGoodBye();
        }
    }

    /**
     * Method to be used as API for firing communication events.
     * @param event A specific communication event.
     */
    public void startCommunicationEvent(CommunicationEvent event) {
        TransferLogger.debug("TransferController.startCommunicationEvent");
        if (sendMode) {
            senderService.startCommunicationEvent(event);
        } else {
            receiverService.startCommunicationEvent(event);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder aService) {
        if (aService instanceof SenderService.SenderBinder) {
            TransferLogger.debug("TransferController.prepareSenderService.onServiceConnected");
            SenderService.SenderBinder senderBinder = (SenderService.SenderBinder) aService;
            senderService = senderBinder.getService();
            // The sender bound after the listener was released, so it is marked not running and
            // onConnected is not sent.
            if (listener == null) {
                senderService.cleanup();
                return;
            }
            senderService.setTransferListener(listener);
        } else if (aService instanceof ReceiverService.LocalBinder) {
            TransferLogger.debug("TransferController.prepareReceiverService.onServiceConnected");
            ReceiverService.LocalBinder receiverBinder = (ReceiverService.LocalBinder) aService;
            receiverService = receiverBinder.getService();
            receiverService.setTransferListener(listener);
            receiverService.resetGreetFlag();
        }
        if (listener != null) {
            listener.onConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Both are cleared whichever one disconnected; a later startPreparations then starts and
        // binds again.
        senderService = null;
        receiverService = null;
    }

    /**
     * Stops the service and reports a transfer error to the listener.
     * @param error error transfer error.
     */
    public void onTransferError(TransferError error) {
        stopService();
        if (listener != null) {
            listener.onTransferError(error);
        }
    }

    /**
     * Method to be used as API for cancelling transfer.
     */
    public void cancelTransfer() {
        // Only the sender service is addressed, so call this in send mode after onConnected.
        senderService.setCancelled(true);
    }
}
