/*
 * Holds this device's sender or receiver role and relays connection events from a
 * WifiConnectionManager to the app's ConnectionListeners. The constructor picks the role from
 * DeviceManager and preferences. initWifiConnectivity must run before connect, the PIN methods,
 * getDataSocket and the listener-forwarding methods do anything: each checks the manager for null
 * and otherwise does nothing, and getDataSocket returns null. Once registered as the manager's
 * WifiConnectionListener, it passes each event on to every ConnectionListener in the order they
 * were added. Role changes through updateTransmissionState are written back to preferences.
 */
package com.velnenor.xperiatransfermobile.communication.connection;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.velnenor.xperiatransfermobile.communication.connection.wifi.WifiConnectionManager;
import com.velnenor.xperiatransfermobile.communication.connection.wifi.WifiDataStreamSocket;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Controls the Wi-Fi connection and notifies the registered connection listeners.
 */
public class ConnectionController implements WifiConnectionManager.WifiConnectionListener {

    /**
     * The role this device plays in the transfer: the sender or the receiver.
     */
    public static enum TransmissionState {
        SENDER, RECEIVER
    }

    protected WifiConnectionManager mConnectionManager;

    private List<ConnectionListener> mConnectionListeners;
    private TransmissionState mTransmissionState;
    private Context mContext;
    private DataStreamSocket mDataSocket;

    /**
     * Start the Controller.
     *
     * @param context the context of the application.
     */
    public ConnectionController(Context context) {
        mContext = context;
        mConnectionListeners = new ArrayList<ConnectionListener>();
        // A sender-only device is always SENDER. Otherwise the stored user choice is read, with
        // the current USB connection state passed in.
        boolean isSender = DeviceManager.isSenderOnly() ? true : XTPreferences.isUserSelectedSender(context, DeviceManager.isUSBConnected(context));
        mTransmissionState = isSender ? TransmissionState.SENDER : TransmissionState.RECEIVER;
        // mTransmissionState already holds this value, so the call only logs and never writes
        // preferences.
        updateTransmissionState(mTransmissionState);

        // mConnectionManager is still null at this point, so this call has no effect.
        cancelConnection();
    }

    /**
     * Disconnects the current connection, if there is a connection manager.
     */
    public void cancelConnection() {
        if (mConnectionManager != null) {
            mConnectionManager.disconnect(false);
        }
    }

    /**
     * Sets whether to act as the sender or the receiver. A changed role is stored as the user's
     * selection.
     *
     * @param transmissionState the Transmission state.
     */
    public void updateTransmissionState(TransmissionState transmissionState) {
        TransferLog.d("XTMWifi", transmissionState+"");
        // Preferences are written only when the role actually changes, so setting the same role
        // again leaves the stored choice untouched.
        if (transmissionState != mTransmissionState) {
            XTPreferences.setUserSelectedSender(mContext, transmissionState == TransmissionState.SENDER);
        }
        mTransmissionState = transmissionState;
    }

    public void connect(Intent intent) {

            if(mConnectionManager!=null) {
                mConnectionManager.connect(intent);
            }

    }

    public void initWifiConnectivity(Context context) {
        TransferLog.i("XTMWifi","");
        // The role is read at this moment and handed to the manager. Until this runs, every
        // manager-backed method here is a no-op.
        mConnectionManager = WifiConnectionManager.getInstance(context, isSender());
        // This registration is what makes the onConnection callbacks below fire.
        mConnectionManager.setWifiConnectionListener(this);
        mConnectionManager.startPeerDiscovery();
    };

    public void disconnect(boolean isOnExit) {
        TransferLog.d("XTMWifi","Calling ConnectionManager.disconnect isOnExit = " + isOnExit);
            if(mConnectionManager!=null) {
                mConnectionManager.disconnect(isOnExit);
            }


    }

    public void destroy(){
        TransferLog.v("XTMWifi","");
            if(mConnectionManager != null){
                // Only unregisters this controller. mConnectionManager and any cached data socket
                // stay set.
                mConnectionManager.removeConnectionListener(this);
        }

    }

    public DataStreamSocket getDataSocket() {

        // Created lazily once and then cached, using the group-owner flag from the first
        // successful call. Before initWifiConnectivity it returns null, and a later call tries
        // again.
        if(mDataSocket == null) {
            if(mConnectionManager != null) {
                    mDataSocket = new WifiDataStreamSocket(mConnectionManager.isGroupOwner());
            }
        }
        return mDataSocket;
    }

    public void addConnectionListener(ConnectionListener connectionListener) {
        // Duplicates are kept, so a listener added twice receives each event twice.
        mConnectionListeners.add(connectionListener);
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        // Matches by reference, not equals, and removes every matching entry, including
        // duplicates.
        for (Iterator<ConnectionListener> iter = mConnectionListeners.iterator(); iter.hasNext(); ) {
            if (iter.next() == connectionListener) {
                iter.remove();
            }
        }
    }

    /**
     * @return whether this device is the sender.
     */
    public boolean isSender() {
        return mTransmissionState == TransmissionState.SENDER;
    }

    @Override
    public void onConnectionEstablished() {
        // Iterates the live list, so a listener must not add or remove listeners from inside a
        // callback; doing so would throw ConcurrentModificationException.
        for (ConnectionListener connectionListener : mConnectionListeners) {
            TransferLog.d("XTMWifi","signal onConnectionDone -> " + connectionListener);
            connectionListener.onConnectionDone();
        }

    }

    @Override
    public void onConnectionFailed() {
        for (ConnectionListener connectionListener : mConnectionListeners) {
            connectionListener.onConnectionFailed();
        }
    }

    @Override
    public void onConnectionSetup() {
        for (ConnectionListener connectionListener : mConnectionListeners) {
            connectionListener.onConnectionSetup();
        }
    }

    @Override
    public void onConnectionBreak(NetworkInfo.State state) {
        // The network state is ignored; every break is reported as onConnectionInterrupted.
        for (ConnectionListener connectionListener : mConnectionListeners) {
            connectionListener.onConnectionInterrupted();
        }
    }


    /**
     * The PIN is dropped without notice if no manager exists yet.
     */
    public void setupForPIN(String pin) {
        if(mConnectionManager!=null) {
            mConnectionManager.setupForPIN(pin);
        }
    }
    public void resetAfterPIN() {
        if(mConnectionManager!=null) {
            mConnectionManager.resetAfterPIN();
        }
    }

    /**
     * Listener for connection status changes.
     */
    public interface ConnectionListener {
        public void onConnectionDone();
        public void onConnectionSetup();
        public void onConnectionFailed();
        public void onConnectionInterrupted();
    }

    /**
     * Listeners passed in before initWifiConnectivity are ignored and not registered later.
     */
    public void addWifiDeviceInfoListener(WifiConnectionManager.WifiDeviceInfoListener listener) {
        if (mConnectionManager != null) {
            mConnectionManager.addWifiDeviceInfoListener(listener);
        }
    }
    public void removeWifiDeviceInfoListener(WifiConnectionManager.WifiDeviceInfoListener listener) {
        if (mConnectionManager != null) {
            mConnectionManager.removeWifiDeviceInfoListener(listener);
        }
    }

    public void addConnectionBreakListener(WifiConnectionManager.ConnectionBreakListener listener) {
        if (mConnectionManager != null) {
            mConnectionManager.addConnectionBreakListener(listener);
        }
    }

    public void removeConnectionBreakListener(WifiConnectionManager.ConnectionBreakListener listener) {
        if (mConnectionManager != null) {
            mConnectionManager.removeConnectionBreakListener(listener);
        }
    }
}
