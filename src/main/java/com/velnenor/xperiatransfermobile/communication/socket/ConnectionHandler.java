/*
 * Bridges the app's screens and the Wi-Fi Direct layer. It picks the sender or receiver role,
 * obtains the shared WifiDirectManager in connect, and then forwards name, PIN-intent and listener
 * calls to it. It registers itself as that manager's connection listener and passes each
 * connection event on to its own listener list. Every forwarding method does nothing until connect
 * has run, because the manager reference is set only there. Once a link is up, getConnection
 * builds the socket connection from the manager's group-owner flag.
 */
package com.velnenor.xperiatransfermobile.communication.socket;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.velnenor.xperiatransfermobile.communication.wifi.SocketConnection;
import com.velnenor.xperiatransfermobile.communication.wifi.WifiDirectManager;
import com.velnenor.xperiatransfermobile.communication.wifi.WifiDirectManager.ConnectionListener;
import com.velnenor.xperiatransfermobile.communication.wifi.WifiDirectManager.PeerInfoListener;
import com.velnenor.xperiatransfermobile.communication.wifi.WifiDirectManager.StateListener;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectionHandler implements ConnectionListener {

    public enum Role {
        SENDER,
        RECEIVER
    }

    public interface ConnectionStateListener {
        void onConnectionDone();

        void onConnectionLost();

        void onDisconnected();

        void onConnecting();
    }

    protected WifiDirectManager wifiDirect;

    private Connection connection;
    private Context context;
    private List<ConnectionStateListener> listeners;
    private Role role;

    public ConnectionHandler(Context context) {
        this.context = context;
        this.listeners = new ArrayList<>();
        // The sender role is forced when the device can only send; otherwise it follows the stored
        // user choice, which is looked up with the current USB connection state.
        if (DeviceManager.isSenderOnly() || AppPreferences.isUserSelectedSender(context, DeviceManager.isUSBConnected(context))) {
            this.role = Role.SENDER;
        } else {
            this.role = Role.RECEIVER;
        }
        // The role passed here equals the field, so this only logs and writes no preference.
        setRole(this.role);

        disconnect();
    }

    public void disconnect() {
        if (wifiDirect != null) {
            wifiDirect.disconnect(false);
        }
    }

    public void setRole(Role role) {

        TransferLogger.debug("XTMWifi", "" + role);
        // The preference is written only when the role actually changes, so setting the same role
        // again leaves stored state alone.
        if (role != this.role) {
            AppPreferences.setUserSelectedSender(context, role == Role.SENDER);
        }
        this.role = role;
    }

    public void connect(Context context) {
        TransferLogger.info("XTMWifi", "");
        // The role is passed on every call because the manager is one shared instance whose sender
        // flag is overwritten each time.
        wifiDirect = WifiDirectManager.getInstance(context, isSender());
        wifiDirect.setConnectionListener(this);
        wifiDirect.startPeerDiscovery();
    }

    /**
     * With isOnExit true the manager also drops its broadcast listener and restores the saved
     * Wi-Fi enabled state; plain disconnect passes false.
     */
    public void disconnectOnExit(boolean isOnExit) {
        TransferLogger.debug("XTMWifi", "Calling ConnectionManager.disconnect isOnExit = " + isOnExit);
        if (wifiDirect != null) {
            wifiDirect.disconnect(isOnExit);
        }
    }

    public void unregister() {
        TransferLogger.verbose("XTMWifi", "");
        if (wifiDirect != null) {
            wifiDirect.clearConnectionListener(this);
        }
    }

    public void handleIntent(Intent intent) {
        if (wifiDirect != null) {
            // The intent carries the PIN that the receiver uses to name the peer it looks for.
            wifiDirect.connect(intent);
        }
    }

    public void setDeviceName(String deviceName) {
        if (wifiDirect != null) {
            wifiDirect.setDeviceName(deviceName);
        }
    }

    public void restoreDeviceName() {
        if (wifiDirect != null) {
            wifiDirect.restoreDeviceName();
        }
    }

    public void addPeerInfoListener(PeerInfoListener peerInfoListener) {
        if (wifiDirect != null) {
            wifiDirect.setPeerInfoListener(peerInfoListener);
        }
    }

    public void removePeerInfoListener(PeerInfoListener peerInfoListener) {
        if (wifiDirect != null) {
            wifiDirect.clearPeerInfoListener(peerInfoListener);
        }
    }

    public void addStateListener(StateListener stateListener) {
        if (wifiDirect != null) {
            wifiDirect.addStateListener(stateListener);
        }
    }

    public void removeStateListener(StateListener stateListener) {
        if (wifiDirect != null) {
            wifiDirect.removeStateListener(stateListener);
        }
    }

    public Connection getConnection() {
        // Created on the first call after connect, using the group-owner flag as it stands then;
        // later calls return the same object, and before connect the result is null.
        if (connection == null && wifiDirect != null) {
            connection = new SocketConnection(wifiDirect.isGroupOwner());
        }
        return connection;
    }

    public void addConnectionStateListener(ConnectionStateListener listener) {
        listeners.add(listener);
    }

    public void removeConnectionStateListener(ConnectionStateListener listener) {
        // Compares by identity and removes every matching entry, since addConnectionStateListener
        // accepts duplicates.
        Iterator<ConnectionStateListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == listener) {
                iterator.remove();
            }
        }
    }

    public boolean isSender() {
        return role == Role.SENDER;
    }


    // ConnectionListener
    @Override
    public void onConnectionDone() {
        for (ConnectionStateListener listener : listeners) {
            TransferLogger.debug("XTMWifi", "signal onConnectionDone -> " + listener);
            listener.onConnectionDone();
        }
    }

    @Override
    public void onConnectionLost() {
        for (ConnectionStateListener listener : listeners) {
            listener.onConnectionLost();
        }
    }

    @Override
    public void onConnecting() {
        for (ConnectionStateListener listener : listeners) {
            listener.onConnecting();
        }
    }

    @Override
    public void onStateChanged(NetworkInfo.State state) {
        for (ConnectionStateListener listener : listeners) {
            listener.onDisconnected();
        }
    }
}
