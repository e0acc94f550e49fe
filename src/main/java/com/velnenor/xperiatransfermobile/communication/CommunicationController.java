package com.velnenor.xperiatransfermobile.communication;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.velnenor.xperiatransfermobile.communication.connection.ConnectionController;
import com.velnenor.xperiatransfermobile.communication.connection.wifi.WifiConnectionManager;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferAbortedInfo;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferController;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferListener;
import com.velnenor.xperiatransfermobile.communication.ui.CommunicationEvent;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Creates and keeps reference to the {@link ConnectionController} and other controllers.
 */

public class CommunicationController implements ConnectionController.ConnectionListener, TransferListener {
    private ConnectionController mConnectionController;
    private TransferController mTransferController;
    private List<CommunicationListener> mListeners;
    private boolean mActive = false;

    /**
     * Set only by onAllTransferCompleted and read by destroy, so a disconnect counts as finished
     * only after the whole transfer completed.
     */
    private boolean mIsFinished = false;

    /**
     * Creates the object.
     *
     * @param context The context
     */
    public CommunicationController(final Context context) {
        TransferLog.v("XTMWifi", "");
        mConnectionController = new ConnectionController(context);
        mConnectionController.addConnectionListener(this);
        mTransferController = new TransferController(context);
        // Must come after the connection controller is created, since isSender reads the role from
        // it.
        mTransferController.setIsSender(isSender());
        mTransferController.addTransferListener(this);
        mListeners = new ArrayList<CommunicationListener>();
        // Stays true until destroy; nothing in this class sets it back to true afterwards.
        mActive = true;
    }

    /**
     * Setups the wifi connectivity for communication.
     *
     * @param context The context
     */
    public void setupCommunication(final Context context) {
        mConnectionController.initWifiConnectivity(context);
    }

    /**
     * Starts communication setup.
     *
     * @param intent The activity starting intent
     */
    public void connect(final Intent intent) {
        TransferLog.v("XTMWifi", "");
        mConnectionController.connect(intent);
    }

    /**
     * Resets PIN setup, disconnects and stops the sender or receiver service.
     *
     * @param finished specify if its disconnected after flow finished
     */
    public void disconnect(final boolean finished) {
        TransferLog.v("XTMWifi", "");
        // The PIN setup is reset on every disconnect, whether or not the flow finished.
        resetAfterPIN();
        mConnectionController.disconnect(finished);
        mTransferController.stopSenderOrReceiverService();
    }

    /**
     * Destroys the connectivity controller.
     */
    public void destroy() {
        TransferLog.v("XTMWifi", "");
        if (mConnectionController != null) {
            // Passes whether all transfers completed, as recorded by onAllTransferCompleted.
            disconnect(mIsFinished);
            mConnectionController.destroy();
            // The listener is removed only after destroy, so callbacks raised while tearing down
            // still reach this object and its listeners.
            mConnectionController.removeConnectionListener(this);
        }
        // Listeners are dropped last, after the disconnect has run, so they still hear events
        // raised during it.
        mListeners.clear();
        mActive = false;
    }

    /**
     * Used to check if communication controller is active.
     *
     * @return true if active, false otherwise
     */
    public boolean isActive() {
        return mActive;
    }

    /**
     * Starts the transfer preparations in the transfer controller.
     */
    public void startTransferPreparations() {
        TransferLog.v("XTMWifi", "");
        mTransferController.startTransferPreparations();
    }

    /**
     * Starts the other device greet using the given encryption settings.
     *
     * @param encryption The encryption settings
     */
    public void greetOtherDevice(final Encryption encryption) {
        TransferLog.v("XTMWifi", "");
        // The data socket is read from the connection controller at call time, so this must run
        // once the connection is done, before the greeting uses it.
        mTransferController.setDataSocket(mConnectionController.getDataSocket());
        mTransferController.greetOtherDevice(encryption);
    }

    /**
     * Starts the content transfer from the sender to the receiver service.
     *
     * @param contents The content(s) to transfer
     */
    public void startTransfer(final List<ContentInformation> contents) {
        TransferLog.v("XTMWifi", "");
        mTransferController.startTransfer(contents);
    }

    /**
     * Stops the sender or receiver service and stops listening to the transfer controller.
     */
    public void stopSenderOrReceiverService() {
        TransferLog.d("XTMWifi", "");
        mTransferController.stopSenderOrReceiverService();
        // After this, transfer callbacks are no longer forwarded; nothing in this class adds the
        // listener back.
        mTransferController.removeTransferListener(this);
    }

    /**
     * Calls the sayGoodBye method in the transfer controller to send a Good Bye message,
     * indicating it is time to close down services.
     */
    public void sayGoodBye() {
        TransferLog.v("XTMWifi", "");
        mTransferController.sayGoodBye();
    }

    /**
     * Sends additional notifications between sender and receiver during transfer.
     *
     * @param communicationEvent The event to send
     */
    public void startCommunicationEvent(final CommunicationEvent communicationEvent) {
        TransferLog.v("XTMWifi", "");
        mTransferController.startCommunicationEvent(communicationEvent);
    }

    /**
     * Cancels the current connection process.
     */
    public void cancelConnection() {
        mConnectionController.cancelConnection();
    }

    /**
     * Updates the transmission state in ConnectionController.
     *
     * @param isReceiver true if this phone should be a receiver, false otherwise.
     */
    public void updateTransmissionState(boolean isReceiver) {
        // Changing role cancels any connection in progress. The transfer controller then gets the
        // opposite flag, because a receiver is not a sender.
        mConnectionController.updateTransmissionState(isReceiver ? ConnectionController.TransmissionState.RECEIVER
                : ConnectionController.TransmissionState.SENDER);
        mConnectionController.cancelConnection();
        mTransferController.setIsSender(!isReceiver);
    }

    /**
     * Informs the transfer controller that extraction has been done.
     */
    public void onExtractionDone() {
        mTransferController.onExtractionDone();
    }

    /**
     * Gets if the device is used as sender device.
     *
     * @return boolean true if device is sender, otherwise false
     */
    public boolean isSender() {
        return mConnectionController.isSender();
    }

    /**
     * Adds listener that listens to connectivity controller callbacks.
     *
     * @param listener The listener to add
     */
    public void addCommunicationListener(final CommunicationListener listener) {
        // Duplicates are allowed, and a listener added twice is called twice per event.
        mListeners.add(listener);
    }

    /**
     * Removes connectivity listener.
     *
     * @param listener The listener to remove
     */
    public void removeCommunicationListener(final CommunicationListener listener) {
        // Matches by identity, not equals, and removes every occurrence of the listener.
        Iterator iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == listener) {
                iterator.remove();
            }
        }
    }

    @Override
    public void onConnectionDone() {
        TransferLog.v("XTMWifi", "");
        // Listeners must not add or remove listeners from inside a callback, because the for-each
        // loop over the ArrayList would throw ConcurrentModificationException.
        for (CommunicationListener listener: mListeners) {
            listener.onConnectionDone();
        }
    }

    @Override
    public void onConnectionFailed() {
        TransferLog.e("XTMWifi", "");
        for (CommunicationListener listener: mListeners) {
            listener.onConnectionFailed();
        }
    }

    @Override
    public void onConnectionInterrupted() {
        // The service is stopped before listeners hear of the interruption.
        mTransferController.stopSenderOrReceiverService();
        for (CommunicationListener listener: mListeners) {
            listener.onConnectionInterrupted();
        }
    }

    @Override
    public void onConnectionSetup() {
        for (CommunicationListener listener: mListeners) {
            listener.onConnectionSetup();
        }
    }

    @Override
    public void onTransferServiceReady() {
        for (CommunicationListener listener: mListeners) {
            listener.onTransferServiceReady();
        }
    }

    @Override
    public void onInitialGreetCompleted(ContentInformation contentInformation) {
        for (CommunicationListener listener: mListeners) {
            listener.onInitialGreetCompleted(contentInformation);
        }
    }

    @Override
    public void onTransferAborted(TransferAbortedInfo transferAbortedInfo) {
        // Same order as for an interruption: stop the service, then notify the listeners.
        mTransferController.stopSenderOrReceiverService();
        for (CommunicationListener listener: mListeners) {
            listener.onTransferAborted(transferAbortedInfo);
        }
    }

    @Override
    public void onContentTransferDone(ContentInformation contentInformation) {
        for (CommunicationListener listener: mListeners) {
            listener.onContentTransferDone(contentInformation);
        }
    }

    @Override
    public void onTransferInfoReceived(@NonNull List<ContentInformation> contentList) {
        for (CommunicationListener listener: mListeners) {
            listener.onTransferInfoReceived(contentList);
        }
    }

    @Override
    public void onTransferInProgress(ContentInformation contentInformation) {
        for (CommunicationListener listener: mListeners) {
            listener.onTransferInProgress(contentInformation);
        }
    }

    @Override
    public void onAllTransferCompleted() {
        TransferLog.d("XTMWifi", "mListeners.size = " + mListeners.size());
        // Set before notifying, so a listener that calls destroy from this callback already
        // disconnects as finished.
        mIsFinished = true;
        for (CommunicationListener listener: new ArrayList<CommunicationListener>(mListeners)) {
            listener.onAllTransferCompleted();
        }
    }

    @Override
    public void onTransferFailed(ContentInformation contentInformation) {
        for (CommunicationListener listener: mListeners) {
            listener.onTransferFailed(contentInformation);
        }
    }

    /**
     * Setup of communication controller for PIN authentication.
     *
     * @param pinCode the pin code shown on sender
     */
    public void setupForPIN(String pinCode) {
        mConnectionController.setupForPIN(pinCode);
    }

    /**
     * Reset communication controller for unsuccessful PIN authentication.
     */
    public void resetAfterPIN() {
        mConnectionController.resetAfterPIN();
    }

    /**
     * Adds WifiDeviceInfoListener to ConnectionController.
     *
     * @param listener To add.
     */
    public void addWifiDeviceInfoListener(WifiConnectionManager.WifiDeviceInfoListener listener) {
        mConnectionController.addWifiDeviceInfoListener(listener);
    }

    /**
     * Removes WifiDeviceInfoListener from ConnectionController.
     *
     * @param listener To remove
     */
    public void removeWifiDeviceInfoListener(WifiConnectionManager.WifiDeviceInfoListener listener) {
        mConnectionController.removeWifiDeviceInfoListener(listener);
    }

    /**
     * Adds a connection break listener.
     *
     * @param listener To add.
     */
    public void addConnectionBreakListener(WifiConnectionManager.ConnectionBreakListener listener) {
        mConnectionController.addConnectionBreakListener(listener);
    }

    /**
     * Remove a connection break listener.
     *
     * @param listener To remove
     */
    public void removeConnectionBreakListener(WifiConnectionManager.ConnectionBreakListener listener) {
        mConnectionController.removeConnectionBreakListener(listener);
    }

    @Override
    public void onTransferStarted(List<ContentInformation> contents) {
        for (CommunicationListener listener: mListeners) {
            listener.onTransferStarted(contents);
        }
    }

    @Override
    public void onGoodByeCompleted() {
        // Connection events stop here, so a connection drop after the goodbye is not reported as
        // an interruption.
        mConnectionController.removeConnectionListener(this);
        for (CommunicationListener listener: mListeners) {
            listener.onGoodByeCompleted();
        }
    }

    @Override
    public void onCommunicationEventHappened(CommunicationEvent communicationEvent) {
        for (CommunicationListener listener: mListeners) {
            listener.onCommunicationEventHappened(communicationEvent);
        }
    }

    @Override
    public void onExtractionStart(@NonNull ContentInformation contentInformation) {
        for (CommunicationListener listener: mListeners) {
            listener.onExtractionStart(contentInformation);
        }
    }

    @Override
    public void onExtractionInProgressMessageReceived(ContentInformation contentInformation) {
        for (CommunicationListener listener: mListeners) {
            listener.onExtractionInProgressMessageReceived(contentInformation);
        }
    }
}
