/*
 * Relays Wi-Fi P2P system broadcasts to a set of listeners. The receiver registers for five P2P
 * actions when the first listener is added and unregisters when the set becomes empty. Each
 * received action is mapped in onReceive to one callback, which is invoked on every listener. The
 * registered flag and the stored context are shared by addListener and removeListener to keep
 * registration and unregistration paired.
 */
package com.velnenor.xperiatransfermobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * BroadcastReceiver that notify registered listeners with
 * incoming WifiP2pManager broadcast intents.
 */
public class WifiDirectBroadcastReceiver
        extends BroadcastReceiver {

    /**
     * This is replaced on every addListener call, so unregistering uses the context from the most
     * recent call.
     */
    private Context context;
    /**
     * This flag prevents unregisterReceiver from running a second time once the receiver has
     * already been unregistered.
     */
    private boolean registered;
    /**
     * Duplicate adds are ignored, and loops iterate over a snapshot, so a listener may remove
     * itself during its own callback.
     */
    private Set<WifiP2pListener> listeners =
            new CopyOnWriteArraySet<WifiP2pListener>();

    public WifiDirectBroadcastReceiver() {
    }

    public void addListener(Context context, WifiP2pListener l) {
        this.context = context;
        // Registration happens before the add and only while the set is empty, so it runs exactly
        // on the change from zero to one listener. Later calls only add the listener, although the
        // stored context is still replaced.
        if (listeners.isEmpty()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
            context.registerReceiver(this, intentFilter);
            registered = true;
        }
        if (listeners.add(l)) {
            TransferLogger.debug("XTMWifi", "Broadcast listener added");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        TransferLogger.info("XTMWifi", action);
        // Connection, this-device, state and discovery callbacks receive the broadcast intent so
        // listeners can read its extras. onPeersChanged gets no arguments.
        switch (action) {
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                for (WifiP2pListener listener : listeners) {
                    listener.onConnectionStateChanged(intent);
                }
                break;
            case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                for (WifiP2pListener listener : listeners) {
                    listener.onThisDeviceChanged(intent);
                }
                break;
            case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                for (WifiP2pListener listener : listeners) {
                    listener.onPeersChanged();
                }
                break;
            case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                // The logged state is -1 if the extra is missing.
                TransferLogger.debug("XTMWifi",
                        "Wifi p2p state changed to: " + intent.getIntExtra(
                        WifiP2pManager.EXTRA_WIFI_STATE, -1));
                for (WifiP2pListener listener : listeners) {
                    listener.onStateChanged(intent);
                }
                break;
            case WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION:
                TransferLogger.debug("XTMWifi", "Wifi p2p discovery state changed to: "
                        + intent.getIntExtra(
                        WifiP2pManager.EXTRA_DISCOVERY_STATE, -1));
                for (WifiP2pListener listener : listeners) {
                    listener.onDiscoveryStateChanged(intent);
                }
                break;
            // Any other action is ignored.
            default:
                break;
        }
    }

    public void removeListener(WifiP2pListener l) {
        if (listeners.remove(l)) {
            TransferLogger.debug("XTMWifi", "Broadcast listener removed");
        }
        // Removing a listener that is not in the set still unregisters the receiver if the set is
        // empty and the receiver is registered.
        if (listeners.isEmpty() && registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    /**
     * An interface for listening to Wi-Fi P2P events.
     */
    public interface WifiP2pListener {

        public void onPeersChanged();

        public void onConnectionStateChanged(Intent intent);

        public void onThisDeviceChanged(Intent intent);

        public void onStateChanged(Intent intent);

        public void onDiscoveryStateChanged(Intent intent);

    }

}
