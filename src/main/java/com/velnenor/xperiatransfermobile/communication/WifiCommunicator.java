/*
 * Bridges a ConnectionHandler, which manages the Wi-Fi link, and a TransferController, which moves
 * content, to a list of CommunicationListener objects. Callers drive it through the public
 * methods, which mostly delegate to one of the two collaborators. Both collaborators report back
 * through the callbacks below, and each callback is passed to every registered listener in
 * registration order. Connection-state callbacks are renamed on the way: connecting becomes
 * onReady, done becomes onResume, lost becomes onPause and disconnected becomes onFinish. Besides
 * the two collaborators and the listener list, the only state kept here is the started and
 * receiving flags.
 */
package com.velnenor.xperiatransfermobile.communication;

import android.content.Context;
import android.content.Intent;

import com.velnenor.xperiatransfermobile.communication.event.CommunicationEvent;
import com.velnenor.xperiatransfermobile.communication.socket.ConnectionHandler;
import com.velnenor.xperiatransfermobile.communication.wifi.WifiDirectManager;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferController;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferError;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wifi transfer layer implementation
 */
public class WifiCommunicator
        implements ConnectionHandler.ConnectionStateListener, com.velnenor.xperiatransfermobile
        .communication.transfer.TransferListener {

    private ConnectionHandler wifiController;
    private TransferController transferManager;
    /**
     * Plain ArrayList, so the same listener can be added twice and is then called twice per event.
     */
    private List<CommunicationListener> listeners;
    private boolean started = false;
    /**
     * Set true when the first transfer starts; stopTransfer passes it on as the disconnect-on-exit
     * flag.
     */
    private boolean receiving = false;

    public WifiCommunicator(Context context) {
        TransferLogger.verbose("XTMWifi", "");
        wifiController = new ConnectionHandler(context);
        wifiController.addConnectionStateListener(this);
        transferManager = new TransferController(context);
        // Must come after wifiController is created, because isSender reads the role from it.
        transferManager.setSendMode(isSender());
        transferManager.setListener(this);
        listeners = new ArrayList<CommunicationListener>();
        // Marked started on construction; only stopTransfer clears it.
        started = true;
    }

    public void attachContext(Context context) {
        wifiController.connect(context);
    }

    public void handleIntent(Intent intent) {
        TransferLogger.verbose("XTMWifi", "");
        wifiController.handleIntent(intent);
    }

    public void startTransfer(boolean continuous) {
        TransferLogger.verbose("XTMWifi", "");
        // Restores the device name, passes the continuous flag to the handler's disconnect-on-exit
        // setting and stops the transfer service; no transfer is begun here.
        restoreDeviceName();
        wifiController.disconnectOnExit(continuous);
        transferManager.stopService();
    }

    public void stopTransfer() {
        TransferLogger.verbose("XTMWifi", "");
        if (wifiController != null) {
            // Runs the same teardown as startTransfer, passing receiving, before unregistering the
            // handler and detaching this object from it.
            startTransfer(receiving);
            wifiController.unregister();
            wifiController.removeConnectionStateListener(this);
        }
        // Cleared even when wifiController is null, so no later callback reaches the old
        // listeners.
        listeners.clear();
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Delegates to the controller's startPreparations.
     */
    public void startPreparations() {
        TransferLogger.verbose("XTMWifi", "");
        transferManager.startPreparations();
    }

    /**
     * The extraction is done: the sender sends the extracted content's information.
     */
    public void startExtraction() {
        transferManager.startExtraction();
    }

    public void setEncryption(AppEncryption encryption) {
        TransferLogger.verbose("XTMWifi", "");
        // Gives the controller the handler's current connection first, then greets the receiver
        // with the given encryption.
        transferManager.setConnection(wifiController.getConnection());
        transferManager.greetReceiver(encryption);
    }

    public void sendItems(List<ContentItem> items) {
        TransferLogger.verbose("XTMWifi", "");
        transferManager.startTransfer(items);
    }

    public void release() {
        TransferLogger.debug("XTMWifi", "");
        transferManager.stopService();
        // Only the transfer side is released here; the handler and this object's registration on
        // it stay in place until stopTransfer.
        transferManager.releaseListener(this);
    }

    public void sayGoodBye() {
        TransferLogger.verbose("XTMWifi", "");
        transferManager.sayGoodBye();
    }

    public void setCommunicationEvent(CommunicationEvent event) {
        TransferLogger.verbose("XTMWifi", "");
        transferManager.startCommunicationEvent(event);
    }

    public void addListener(CommunicationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CommunicationListener listener) {
        Iterator<CommunicationListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            // Matches by identity rather than equals and keeps iterating, so every duplicate entry
            // of the same instance is removed.
            if (iterator.next() == listener) {
                iterator.remove();
            }
        }
    }

    public void setRole(boolean receiver) {
        wifiController.setRole(receiver ? ConnectionHandler.Role.RECEIVER : ConnectionHandler.Role
                .SENDER);
        // Any existing link is dropped when the role changes, and the controller's send mode is
        // set to the inverse of receiver.
        wifiController.disconnect();
        transferManager.setSendMode(!receiver);
    }

    public void cancelTransfer() {
        transferManager.cancelTransfer();
    }

    public boolean isSender() {
        return wifiController.isSender();
    }

    /**
     * Only restores the device name; setDeviceName is what changes it.
     */
    public void restoreDeviceName() {
        wifiController.restoreDeviceName();
    }

    public void setDeviceName(String serviceName) {
        wifiController.setDeviceName(serviceName);
    }

    public void addStateCallback(WifiDirectManager.StateListener callbacks) {
        wifiController.addStateListener(callbacks);
    }

    public void removeStateCallback(WifiDirectManager.StateListener callbacks) {
        wifiController.removeStateListener(callbacks);
    }

    public void addPeerInfoListener(WifiDirectManager.PeerInfoListener listener) {
        wifiController.addPeerInfoListener(listener);
    }

    public void removePeerInfoListener(WifiDirectManager.PeerInfoListener listener) {
        wifiController.removePeerInfoListener(listener);
    }

    @Override
    public void onConnectionDone() {
        TransferLogger.verbose("XTMWifi", "");
        for (CommunicationListener mListener : listeners) {
            mListener.onResume();
        }
    }

    @Override
    public void onConnectionLost() {
        TransferLogger.error("XTMWifi", "");
        for (CommunicationListener mListener : listeners) {
            mListener.onPause();
        }
    }

    /**
     * The transfer service is stopped first, then every listener gets onFinish.
     */
    @Override
    public void onDisconnected() {
        transferManager.stopService();
        for (CommunicationListener mListener : listeners) {
            mListener.onFinish();
        }
    }

    @Override
    public void onConnecting() {
        for (CommunicationListener mListener : listeners) {
            mListener.onReady();
        }
    }

    @Override
    public void onConnected() {
        for (CommunicationListener mListener : listeners) {
            mListener.onConnected();
        }
    }

    /**
     * Like onDisconnected, stops the transfer service before passing the error on.
     */
    @Override
    public void onTransferError(TransferError error) {
        transferManager.stopService();
        for (CommunicationListener mListener : listeners) {
            mListener.onTransferError(error);
        }
    }

    @Override
    public void onItemReceived(ContentItem item) {
        for (CommunicationListener mListener : listeners) {
            mListener.onItemReceived(item);
        }
    }

    @Override
    public void onItemSent(ContentItem item) {
        for (CommunicationListener mListener : listeners) {
            mListener.onItemSent(item);
        }
    }

    @Override
    public void onItemCancelled(ContentItem item) {
        for (CommunicationListener mListener : listeners) {
            mListener.onItemCancelled(item);
        }
    }

    @Override
    public void onItemsCancelled(List<ContentItem> list) {
        for (CommunicationListener mListener : listeners) {
            mListener.onItemsCancelled(list);
        }
    }

    @Override
    public void onTransferStarted() {
        TransferLogger.debug("XTMWifi", "mListeners.size = " + listeners.size());
        // Once set, this stays true for the rest of this object's life; nothing resets it to
        // false.
        receiving = true;
        for (CommunicationListener mListener : listeners) {
            mListener.onTransferStarted();
        }
    }

    @Override
    public void onItemFailed(ContentItem item) {
        for (CommunicationListener mListener : listeners) {
            mListener.onItemFailed(item);
        }
    }

    @Override
    public void onItemsReceived(List<ContentItem> list) {
        for (CommunicationListener mListener : listeners) {
            mListener.onItemsReceived(list);
        }
    }

    @Override
    public void onTransferFinished() {
        // Detaches from the handler before notifying, so connection-lost or disconnect events
        // after the transfer no longer reach the listeners.
        wifiController.removeConnectionStateListener(this);
        for (CommunicationListener mListener : listeners) {
            mListener.onTransferFinished();
        }
    }

    @Override
    public void onCommunicationEvent(CommunicationEvent event) {
        for (CommunicationListener mListener : listeners) {
            mListener.onCommunicationEvent(event);
        }
    }

    @Override
    public void onItemSkipped(ContentItem item) {
        for (CommunicationListener mListener : listeners) {
            mListener.onItemSkipped(item);
        }
    }

    @Override
    public void onItemDone(ContentItem item) {
        for (CommunicationListener mListener : listeners) {
            mListener.onItemDone(item);
        }
    }
}
