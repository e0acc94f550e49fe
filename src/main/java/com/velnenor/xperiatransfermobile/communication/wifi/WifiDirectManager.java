/*
 * Drives Wi-Fi Direct pairing through one shared instance. The receiver gets a PIN intent, turns
 * it into a target peer name, discovers peers, and connects to the first peer whose name contains
 * that target; the sender advertises a prefixed name and keeps discovery running. Platform
 * broadcasts arrive through the receiver object and feed handleStateChange, which on CONNECTED
 * asks for connection and group info. Those answers publish the group owner address to
 * ConnectionConfig, record the group for later deletion, and notify the connection listener.
 * disconnect undoes these steps and, on exit, restores the saved Wi-Fi state.
 */
package com.velnenor.xperiatransfermobile.communication.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import com.velnenor.libxtadditionals.reflection.WifiP2pGroupHelper;
import com.velnenor.libxtadditionals.reflection.WifiP2pManagerHelper;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.socket.ConnectionConfig;
import com.velnenor.xperiatransfermobile.receivers.WifiDirectBroadcastReceiver;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiDirectManager implements WifiP2pManager.ConnectionInfoListener, WifiP2pManager.GroupInfoListener,
        WifiP2pManager.PeerListListener, WifiDirectBroadcastReceiver.WifiP2pListener {

    public interface PeerInfoListener {
        void onPeerFound(String peerName, String peerMac);
    }

    public interface StateListener {
        void onStateChanged(NetworkInfo.State state);
    }

    public interface ConnectionListener extends StateListener {
        void onConnectionDone();

        void onConnectionLost();

        void onConnecting();
    }

    /**
     * Single slot: setConnectionListener replaces any earlier listener.
     */
    ConnectionListener connectionListener;
    private PeerInfoListener peerInfoListener;

    private Context context;
    private boolean sender;

    WifiP2pManager manager;
    WifiP2pManager.Channel channel;
    /**
     * The peer the receiver is looking for, built from the PIN; only its name is used when
     * matching.
     */
    private WifiP2pDevice targetDevice = null;
    /**
     * The peer a connection attempt has been made to; while it is set, further peer lists are not
     * searched.
     */
    private WifiP2pDevice pendingDevice = null;
    /**
     * The last link state as filtered by handleStateChange, starting at UNKNOWN; it decides
     * whether a drop counts as lost or disconnected.
     */
    private NetworkInfo.State state = NetworkInfo.State.UNKNOWN;

    private boolean groupOwner;

    /**
     * The Wi-Fi enabled state that disconnect applies on exit; it is set from outside through
     * setPreviousWifiState.
     */
    private static boolean previousWifiState;

    private static WifiDirectManager instance;

    /**
     * Set when group info arrives; PersistentGroupListener clears it after a successful delete.
     */
    boolean hasPersistentGroup = false;
    boolean discovering = false;

    /**
     * Network id of the last reported group, used by deletePersistentGroup.
     */
    private int networkId;

    private WifiDirectBroadcastReceiver receiver = new WifiDirectBroadcastReceiver();
    /**
     * A copy-on-write list lets listeners be added or removed while handleStateChange iterates
     * over it.
     */
    private List<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();

    private WifiDirectManager(Context context, boolean sender) {
        TransferLogger.verbose("XTMWifi", "constructor");
        this.context = context;
        this.sender = sender;
        manager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager != null) {
            // Channel callbacks run on the main looper; without a P2P service both manager and
            // channel stay null, and the methods that check them skip their platform calls.
            channel = manager.initialize(this.context, this.context.getMainLooper(), null);
            // Listen for the P2P intents.
            receiver.addListener(this.context, this);
        }
    }

    public static WifiDirectManager getInstance(Context context, boolean sender) {
        // The first call fixes the manager and channel; later calls only swap in the new
        // application context and sender flag, so the role follows the latest caller.
        if (instance == null) {
            instance = new WifiDirectManager(context.getApplicationContext(), sender);
        } else {
            instance.context = context.getApplicationContext();
            instance.sender = sender;
        }
        return instance;
    }

    public static void setPreviousWifiState(boolean previousWifiState) {
        WifiDirectManager.previousWifiState = previousWifiState;
    }

    public static boolean getPreviousWifiState() {
        return previousWifiState;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void clearConnectionListener(ConnectionListener listener) {
        this.connectionListener = null;
    }

    public void setPeerInfoListener(PeerInfoListener listener) {
        this.peerInfoListener = listener;
    }

    public void clearPeerInfoListener(PeerInfoListener listener) {
        this.peerInfoListener = null;
    }

    public synchronized void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public boolean isGroupOwner() {
        return groupOwner;
    }

    public void connect(Intent intent) {
        TransferLogger.verbose("XTMWifi", "");
        if (intent != null) {
            // Requires a connection listener to be set first, as ConnectionHandler.connect does.
            connectionListener.onConnecting();
            // Moves the state to CONNECTING, so a drop reported before CONNECTED is later turned
            // into onConnectionLost.
            handleStateChange(State.CONNECTING, null);
            TransferLogger.debug("XTMWifi", "\tconnectViaPIN");
            storePinFromIntent(intent);
            if (manager != null && channel != null) {
                startPeerDiscovery();
            }
        }
    }

    private void storePinFromIntent(Intent intent) {
        if (!sender) {
            String pin = intent.getStringExtra("com.velnenor.xperiatransfermobile.intent.extra.PIN");
            // The MAC stays empty because the receiver only knows the sender's name, which is the
            // prefix plus the PIN; PIN 0042 yields the prefix followed by 0042.
            String peerMac = "";
            String deviceName = ConnectionConfig.prefixedName(pin);
            this.storePeerInfo(peerMac, deviceName);
        }
    }

    public void disconnect(boolean isOnExit) {
        TransferLogger.debug("XTMWifi", "Disconnecting");
        if (isOnExit) {
            receiver.removeListener(this);
        }
        // Order: stop discovery, cancel any pending connect, delete the group recorded earlier,
        // then ask for the current group info, which is handed to WifiGroupRemover.
        stopDiscovery();
        cancelPendingConnect();
        deletePersistentGroup();
        requestGroupInfo();
        // Restore former wifi state on exit
        WifiManager wifiManager = (WifiManager)
                context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Passing UNKNOWN with no intent skips the network-name check, so a link last seen as
        // CONNECTED is reported to every listener as dropped.
        if (isOnExit) {
            handleStateChange(State.UNKNOWN, null);
        }
        // Clearing the target means peer lists trigger no connect until a new PIN intent arrives.
        targetDevice = null;
        if (wifiManager != null && isOnExit) {
            wifiManager.setWifiEnabled(previousWifiState);
        }
    }

    private void deletePersistentGroup() {
        // Runs only on API 17 and up, and only after group info has set hasPersistentGroup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (manager != null && channel != null && hasPersistentGroup) {
                TransferLogger.debug("XTMWifi", "calling deletePersistentGroup");
                WifiP2pManagerHelper.deletePersistentGroup(manager,
                        channel, networkId, new PersistentGroupListener(this));
            }
        }
    }

    private void requestGroupInfo() {
        if (manager != null && channel != null) {
            manager.requestGroupInfo(channel, new WifiGroupRemover(this));
        }
    }

    private void cancelPendingConnect() {
        // startPeerDiscovery, stopDiscovery and cancelPendingConnect each pass 10 as the tries
        // count to their listener objects.
        cancelConnectAttempt(10);
    }

    void cancelConnectAttempt(int tries) {
        if (manager != null && channel != null) {
            manager.cancelConnect(channel, new CancelConnectListener(this, tries));
        }
    }

    private void storePeerInfo(String peerMac, String peerName) {
        TransferLogger.verbose("XTMWifi", "storePeerInfo");
        TransferLogger.verbose("XTMWifi", "\tmac: " + peerMac + ", name: " + peerName);
        this.targetDevice = new WifiP2pDevice();
        this.targetDevice.deviceAddress = peerMac;
        this.targetDevice.deviceName = peerName;
        // Resetting pendingDevice lets the next peer list be searched for the new target.
        this.pendingDevice = null;
    }

    private void logState(State state) {
        TransferLogger.debug("XTMWifi", "state changed to " + state);
    }

    // WifiP2pListener
    @Override
    public void onConnectionStateChanged(Intent intent) {
        TransferLogger.verbose("XTMWifi", "");
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        android.net.NetworkInfo.State state = networkInfo.getState();
        handleStateChange(state, intent);
    }

    @Override
    public void onThisDeviceChanged(Intent intent) {
        TransferLogger.verbose("XTMWifi", "");
        WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
        // String.matches needs the whole name to fit, so only the prefix followed by exactly four
        // digits counts as the app's own name.
        if (!device.deviceName.matches(ConnectionConfig.deviceNamePattern())) {
            // The devices wifi direct name, if it's not SonyXperiaXXXX,
            // then save name in order to restore it later.
            TransferLogger.info("XTMWifi", "saving WifiDirect name: " + device.deviceName);
            originalDeviceName = device.deviceName;
        }
        logDeviceInfo(device);
        if (peerInfoListener != null) {
            // The device in this broadcast is this phone, so the listener receives its own name
            // and address.
            peerInfoListener.onPeerFound(device.deviceName, device.deviceAddress);
        }
    }

    @Override
    public void onPeersChanged() {
        if (manager != null) {
            manager.requestPeers(channel, this);
        }
    }

    // WifiP2PInfoActionListener
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        logConnectionInfo(info);
        // Publishes the address that the socket layer dials; the value can be null before a group
        // forms, and it replaces the cached value either way.
        ConnectionConfig.setGroupOwnerAddress(info.groupOwnerAddress);
        // ConnectionHandler.getConnection reads this flag when it first builds the socket
        // connection.
        this.groupOwner = info.isGroupOwner;
        TransferLogger.error("XTMWifi", "Wifi connection established!");
        TransferLogger.error("Wifi connection established!");
        if (connectionListener != null) {
            connectionListener.onConnectionDone();
        }
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        if (group != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Recorded so that a later disconnect can delete this group by network id.
            networkId = WifiP2pGroupHelper.getNetworkId(group);
            hasPersistentGroup = true;
        }
    }

    private void handleStateChange(android.net.NetworkInfo.State state, Intent intent) {
        logState(state);
        if (this.manager != null) {
            // CONNECTED and CONNECTING reach the state update after the switch; every other state
            // returns from inside the default branch.
            switch (state) {
                case CONNECTED:
                    // Both answers arrive asynchronously, in onConnectionInfoAvailable and
                    // onGroupInfoAvailable.
                    manager.requestConnectionInfo(this.channel, this);
                    manager.requestGroupInfo(channel, this);
                    break;
                case CONNECTING:
                    // Intentionally left blank
                    break;
                default:
                    // A drop after CONNECTED notifies the connection listener and all state
                    // listeners with the new state. A drop during CONNECTING reports
                    // onConnectionLost; for example, CONNECTING then DISCONNECTED gives
                    // onConnectionLost and state DISCONNECTED. Anything else in this branch,
                    // including having no connection listener, resets the state to UNKNOWN.
                    if (this.state == State.CONNECTED && this.connectionListener != null) {
                        if (intent != null) { // Check so we don't get null pointer exceptions.
                            WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                            if (group != null) {
                                String networkName = group.getNetworkName();
                                // A group that still has a network name is treated as still connected,
                                // so the disconnect report is ignored.
                                if (networkName != null && !networkName.equalsIgnoreCase("null")) {
                                    // Returning here keeps the stored state at CONNECTED, so a
                                    // later real drop is still reported.
                                    return;
                                }
                            }
                        }
                        this.state = state;
                        connectionListener.onStateChanged(this.state);
                        for (StateListener listener : stateListeners) {
                            listener.onStateChanged(this.state);
                        }
                    } else if (this.state == State.CONNECTING && this.connectionListener != null) {
                        this.state = state;
                        connectionListener.onConnectionLost();
                    } else {
                        this.state = State.UNKNOWN;
                    }
                    return;
            }
            this.state = state;
        }
    }

    private WifiP2pDevice findWantedPeer(WifiP2pDeviceList peers) {
        TransferLogger.verbose("XTMWifi", "findWantedPeer");
        List<WifiP2pDevice> list = new ArrayList<WifiP2pDevice>();
        list.addAll(peers.getDeviceList());
        String deviceToFind = targetDevice == null ? "null" : targetDevice.deviceName;
        TransferLogger.verbose("XTMWifi", "Device to find: " + deviceToFind);
        TransferLogger.verbose("XTMWifi", "list.size: " + list.size());
        if (list.size() > 0 && targetDevice != null) {
            for (WifiP2pDevice device : list) {
                TransferLogger.verbose("XTMWifi", "deviceAddress = " + device.deviceAddress);
                TransferLogger.verbose("XTMWifi", "deviceName = " + device.deviceName);
                // A case-insensitive substring test, so a peer whose name has extra text around
                // the target name still matches; the first match in list order wins, and null
                // means none was found.
                if (device.deviceName.toLowerCase().contains(targetDevice.deviceName.toLowerCase())) {
                    return device;
                }
            }
        }
        return null;
    }

    private void connectToDevice(WifiP2pDevice device) {
        TransferLogger.verbose("XTMWifi", "");
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        // The receiver asks for the highest group-owner intent and the sender for the lowest, so
        // the receiver normally becomes group owner and the sender connects to its address.
        config.groupOwnerIntent = this.sender ? WifiP2pConfig.GROUP_OWNER_INTENT_MIN
                : WifiP2pConfig.GROUP_OWNER_INTENT_MAX;
        TransferLogger.verbose("XTMWifi", "attempting connection to: "
                + device.deviceName + "@[" + device.deviceAddress + "]");
        manager.connect(channel, config, new ConnectActionListener(this));
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        TransferLogger.debug("XTMWifi", "onPeersAvailable");
        String deviceToFind = this.pendingDevice == null ? "null" : this.pendingDevice.deviceName;
        TransferLogger.verbose("XTMWifi", "Found device: " + deviceToFind);
        // Only the receiver searches, only with a target set, and only when no attempt is pending,
        // so repeated peer-change broadcasts do not start a second connect.
        if (!this.sender && targetDevice != null && this.pendingDevice == null) {
            // If we're not sending and we already have a target,
            // go ahead and find it.
            this.pendingDevice = findWantedPeer(peers);
            TransferLogger.debug("XTMWifi", "\tWanted (PIN) device " + (this.pendingDevice == null ? "NOT found" : "found, attempting connection..."));
            if (this.pendingDevice != null) {
                connectToDevice(this.pendingDevice);
            }
        }
    }

    private void logDeviceInfo(WifiP2pDevice device) {
        TransferLogger.error("XTMWifi", "");
        TransferLogger.verbose("XTMWifi", "\t.deviceAddress = " + device.deviceAddress);
        TransferLogger.verbose("XTMWifi", "\t.deviceName = " + device.deviceName);
        TransferLogger.verbose("XTMWifi", "\t.status = " + device.status);
        TransferLogger.verbose("XTMWifi", "\t.isGroupOwner = " + device.isGroupOwner());
    }

    private void logConnectionInfo(WifiP2pInfo info) {
        TransferLogger.error("XTMWifi", "onConnectionInfoAvailable");
        TransferLogger.error("XTMWifi", "Group IS " + (info.groupFormed ? "" : "NOT ") + "formed");
        TransferLogger.error("XTMWifi", "This device IS " + (info.isGroupOwner ? "" : "NOT ") + "group owner");
        TransferLogger.error("XTMWifi", "Group owner address:" + info.groupOwnerAddress);
    }

    /**
     * This device's name from before any prefixed name was set, saved by onThisDeviceChanged; it
     * is null until such a name has been seen.
     */
    private String originalDeviceName;

    public void restoreDeviceName() {
        // Only the sender renames itself, so only the sender restores; nothing happens before a
        // non-matching name has been seen.
        if (sender && originalDeviceName != null) {
            TransferLogger.verbose("XTMWifi", "setting original wifi direct name");
            WifiP2pManagerHelper.setDeviceName(manager, channel, originalDeviceName, null);
        }
    }

    public void setDeviceName(String deviceName) {
        if (sender) {
            // The prefixed name is what a receiver's PIN search compares against, so with a
            // four-digit PIN the two sides agree on one name.
            String newDeviceName = ConnectionConfig.prefixedName(deviceName);
            TransferLogger.verbose("XTMWifi", "setting XTM wifi direct name: " + newDeviceName);
            WifiP2pManagerHelper.setDeviceName(manager, channel, newDeviceName, null);
        }
    }

    public void startPeerDiscovery() {
        discoverPeers(10);
    }

    void discoverPeers(int tries) {
        // Clearing pendingDevice allows a fresh connect attempt from the next peer list.
        this.pendingDevice = null;
        // The broadcast listener is registered again here, after a disconnect on exit may have
        // removed it.
        receiver.addListener(context, this);
        if (manager != null && channel != null) {
            // If discovery is already running, only the peer list is fetched; otherwise a new
            // discovery starts and its listener receives the tries count.
            if (this.discovering) {
                manager.requestPeers(channel, this);
            } else {
                TransferLogger.debug("XTMWifi", "starting peer discovery...");
                manager.discoverPeers(channel, new StartDiscoveryListener(this, tries));
            }
        }
    }

    private void stopDiscovery() {
        stopPeerDiscovery(10);
    }

    void stopPeerDiscovery(int tries) {
        if (manager != null && channel != null && discovering) {
            TransferLogger.debug("XTMWifi", "stopping peer discovery");
            manager.stopPeerDiscovery(channel, new StopDiscoveryListener(this, tries));
        }
    }

    @Override
    public void onStateChanged(Intent intent) {
        int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
        // Sync is paused while Wi-Fi Direct is enabled and resumed when it is disabled; other
        // values, including -1 for a missing extra, change nothing.
        if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
            TransferApplication.setSyncPaused(true);
        } else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
            TransferApplication.setSyncPaused(false);
        }
    }

    @Override
    public void onDiscoveryStateChanged(Intent intent) {
        int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
        // Only a stop seen while the flag is set is acted on; the sender then restarts discovery
        // at once, while the receiver leaves it stopped.
        if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED && discovering) {
            discovering = false;
            if (sender) {
                startPeerDiscovery();
            }
        }
    }
}
