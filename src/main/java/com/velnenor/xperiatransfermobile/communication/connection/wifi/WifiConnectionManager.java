package com.velnenor.xperiatransfermobile.communication.connection.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.velnenor.libxtadditionals.reflection.WifiP2pGroupHelper;
import com.velnenor.libxtadditionals.reflection.WifiP2pManagerHelper;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.connection.ConnectionUtil;
import com.velnenor.xperiatransfermobile.receivers.WifiDirectBroadcastReceiver;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class which handles the Wifi connection. Setting up, maintaining and closing the link.
 */
public class WifiConnectionManager implements WifiP2pManager.ConnectionInfoListener,
                                              WifiP2pManager.GroupInfoListener,
                                              WifiP2pManager.PeerListListener,
                                              WifiDirectBroadcastReceiver.WifiDirectListener {

    /**
     * the max group owner intent value which will make the connected device the group owner
     */
    private static final int MAX_GROUP_OWNER_INTENT = 15;

    /**
     * the min group owner intent value which will make the connected device not the group owner
     */
    private static final int MIN_GROUP_OWNER_INTENT = 0;

    /**
     * the number of retry attempts for Wifi P2P operations
     */
    private static final int MAX_RETRY_ATTEMPTS = 10;

    /**
     * the delay in milliseconds between retry attempts
     **/
    private static final int ATTEMPT_DELAY = 50;

    /**
     * Instance of the WifiConnectionManager
     */
    private static WifiConnectionManager sInstance;

    /**
     * The Wifi manager.
     */
    WifiP2pManager mWifiManager;

    /**
     * The Wifi channel.
     */
    WifiP2pManager.Channel mChannel;

    /**
     * Native broadcast receiver for receiving wifi-connection information.
     */
    private WifiDirectBroadcastReceiver mWifiReceiver;

    /**
     * Application context
     */
    private Context mContext;

    /**
     * WifiConnectionListener for receiving wifi connection information.
     */
    WifiConnectionListener mListener;

    /**
     * WifiDeviceInfoListener for receiving specific wifi connection information
     */
    private WifiDeviceInfoListener mDeviceInfoListener;

    /**
     * List with other ConnectionBreakListeners
     */
    private List<ConnectionBreakListener> mConnectionBreakListeners;

    /**
     * Wifi P2PGroup network id
     */
    private int mGroupNetworkId;
    /**
     * True if mGroupNetworkId is set
     */
    boolean mGroupNetworkIdAcquired = false;

    /**
     * True from a successful discoverPeers until this manager stops discovery or the system
     * reports that discovery has stopped.
     */
    boolean mIsPeerDiscoveryEnabled;

    /**
     * True if sender
     */
    private boolean mIsSender;

    /**
     * True if group owner
     */
    private boolean mIsGroupOwner;

    /**
     * This is static so it can be set before the first getInstance call.
     */
    private static boolean sInitialWifiEnabledStatus;

    /**
     * Original WifiDirect receiver name of the phone.
     */
    private String mOriginalWifiDirectName;

    /**
     * The device which the connection services are attempting to find.
     */
    private WifiP2pDevice mDeviceToFind;

    /**
     * The peer that has been found (and to which a connection will be attempted).
     */
    private WifiP2pDevice mFoundDevice;

    /**
     * The current state of the connection
     */
    private NetworkInfo.State mState;

    /**
     * Private constructor. Fetch WifiP2pManager
     * service and initialize it. Add listener.
     *
     * @param context the context which is needed to get WifiServiceManager and to add
     * <i>this</i> as WifiConnectionListener to WifiDirectBroadcastReceiver
     * @param isSender true if sender
     */
    private WifiConnectionManager(Context context, boolean isSender) {
        TransferLog.v("XTMWifi", "constructor");
        // A copy-on-write list keeps iteration in handleConnectionChanged valid while listeners
        // are added or removed.
        mConnectionBreakListeners = new CopyOnWriteArrayList<>();

        mWifiReceiver = new WifiDirectBroadcastReceiver();

        mDeviceToFind = null;
        mFoundDevice = null;
        mState = NetworkInfo.State.UNKNOWN;

        mContext = context;
        mIsSender = isSender;

        // Get the Wifi P2P manager and register this class for Wifi Direct broadcast events
        mWifiManager = (WifiP2pManager)mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        // Without the P2P service, mChannel stays null and no receiver is registered. The P2P
        // calls elsewhere check for this.
        if (mWifiManager != null) {
            // Channel callbacks arrive on the main looper, which is also where the retry Handlers
            // are created.
            mChannel = mWifiManager.initialize(mContext,
                    mContext.getMainLooper(), null);
            mWifiReceiver.addListener(mContext, this);
        }
    }

    /**
     * Get the instance of this class.
     *
     * @param context
     *         the context which is needed to get WifiServiceManager and to add
     *         <i>this</i> as WifiConnectionListener to WifiDirectBroadcastReceiver
     * @param isSender
     *         true if sender
     *
     * @return the instance of this class
     */
    public static WifiConnectionManager getInstance(Context context, boolean isSender) {
        // Only the first call creates the manager and channel. Later calls replace the context and
        // sender role but keep the channel bound to the first context.
        if (sInstance == null) {
            // The application context is stored so the singleton does not hold on to an Activity.
            sInstance = new WifiConnectionManager(context.getApplicationContext(), isSender);
        } else {
            sInstance.mContext = context.getApplicationContext();
            sInstance.mIsSender = isSender;
        }
        return sInstance;
    }

    /**
     * Sets the value if the Wifi was already enabled or was disabled
     * before launching the app.
     *
     * @param isInitiallyEnabled
     *         <code>true</code>, if wifi was already enabled
     *         before launching the app.
     */
    public static void setInitialWifiEnabledState(boolean isInitiallyEnabled) {
        sInitialWifiEnabledStatus = isInitiallyEnabled;
    }

    /**
     * Gets the initial Wifi enabled state.
     * E.g. the value if the Wifi was already enabled or was disabled
     * before launching the app.
     *
     * @return <code>true</code>, if the Wifi was already enabled
     *          before launching the app.
     */
    public static boolean getInitialWifiEnabledState() {
        return sInitialWifiEnabledStatus;
    }

    /**
     * Sets the listener to the {@link WifiConnectionManager}.
     * For more see {@link WifiConnectionListener}.
     *
     * @param listener
     *         the listener to use.
     */
    public void setWifiConnectionListener(WifiConnectionListener listener) {
        mListener = listener;
    }

    /**
     * Removes the listener to the {@link WifiConnectionManager}.
     * For more see {@link WifiConnectionListener}.
     *
     * @param listener
     *         the listener to the {@link WifiConnectionListener}.
     */
    public void removeConnectionListener(WifiConnectionListener listener) {
        // This clears the current listener whatever argument is passed.
        this.mListener = null;
    }

    /**
     * Adds a device info listener if the device information has changed, like network name
     * or device name.
     *
     * @param listener
     *         the listener to listen on device changes.
     */
    public void addWifiDeviceInfoListener(WifiDeviceInfoListener listener) {
        mDeviceInfoListener = listener;
    }

    /**
     * Removes the device info listener.
     *
     * @param listener
     *         the listener to remove.
     *
     * @see com.velnenor.xperiatransfermobile.communication.connection.wifi.WifiConnectionManager#addWifiDeviceInfoListener
     */
    public void removeWifiDeviceInfoListener(WifiDeviceInfoListener listener) {
        // This clears the current listener whatever argument is passed.
        mDeviceInfoListener = null;
    }

    /**
     * Adds a {@link ConnectionBreakListener}.
     *
     * @param listener
     *         the listener to use when a connection
     *         break has happened.
     */
    public synchronized void addConnectionBreakListener(ConnectionBreakListener listener) {
        mConnectionBreakListeners.add(listener);
    }

    /**
     * Removes a {@link ConnectionBreakListener}.
     *
     * @param listener
     *         the listener to remove.
     */
    public synchronized void removeConnectionBreakListener(ConnectionBreakListener listener) {
        mConnectionBreakListeners.remove(listener);
    }

    /**
     * True if this wifi device is owner of the network.
     *
     * @return true if this wifi device is owner of the network.
     */
    public boolean isGroupOwner() {
        return mIsGroupOwner;
    }

    /**
     * Starts the connection setup: notifies the listener, stores the peer to look for
     * and starts peer discovery.
     *
     * @param intent
     *     The intent which carries the PIN.
     */
    public void connect(Intent intent) {
        TransferLog.v("XTMWifi", "");

        if (intent != null) {
            // A listener must be set beforehand because it is called without a null check. A null
            // intent does nothing.
            mListener.onConnectionSetup();
            // Recording CONNECTING makes a later non-connected state report onConnectionFailed
            // instead of being ignored.
            handleConnectionChanged(NetworkInfo.State.CONNECTING, null);

            TransferLog.d("XTMWifi", "\tconnectViaPIN");

            connectViaPIN(intent);

            if (mWifiManager != null && mChannel != null) {
                startPeerDiscovery();
            }
        }
    }

    /**
     * Sets up the device in receiver mode, using the provided PIN.
     *
     * @param intent
     *     The Intent to read the PIN from.
     */
    private void connectViaPIN(Intent intent) {
        if (!mIsSender) {
            // The receiver knows the sender only by the name derived from the PIN, so the address
            // is left empty and matching is done by name.
            storePeerInfo(
                    "",
                    ConnectionUtil.buildWifiDirectName(
                            intent.getStringExtra("com.velnenor.xperiatransfermobile.intent.extra.PIN")));
        }
    }

    /**
     * Handles disconnection. Remove group, group network, peer listener and so on.
     *
     * @param unregisterReceivers
     *     If <code>true</code> un-register the broadcast receivers as well.
     */
    public void disconnect(boolean unregisterReceivers) {
        TransferLog.d("XTMWifi", "Disconnecting");

        if (unregisterReceivers) {
            mWifiReceiver.removeListener(this); // Should not be used when reconnecting
        }
        // The teardown steps run in this order but each is asynchronous, so their results may
        // arrive in any order after this method returns.
        stopPeerDiscovery();

        cancelConnect();

        // This only deletes anything once onGroupInfoAvailable has supplied a network id.
        removePersistentGroup();
        removeGroup();

        final WifiManager manager =
                (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // With a full teardown, forcing UNKNOWN goes through the default branch. If the link was
        // CONNECTED, listeners therefore get onConnectionBreak(UNKNOWN) as part of disconnecting.
        if (unregisterReceivers) {
            handleConnectionChanged(NetworkInfo.State.UNKNOWN, null);
        }

        mDeviceToFind = null;

        if (manager != null) {
            if (unregisterReceivers) {
                // If setInitialWifiEnabledState was never called, the stored value is false and a
                // full disconnect turns Wi-Fi off.
                manager.setWifiEnabled(sInitialWifiEnabledStatus);
            }
        }
    }

    /**
     * Tries to remove the persistent group.
     */
    @SuppressWarnings("PMD.NPathComplexity")
    private void removePersistentGroup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (mWifiManager != null && mChannel != null && mGroupNetworkIdAcquired) {

                TransferLog.d("XTMWifi", "calling deletePersistentGroup");

                WifiP2pManagerHelper.deletePersistentGroup(mWifiManager, mChannel, mGroupNetworkId, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onFailure(int reason) {
                        TransferLog.e("XTMWifi", "deleting persistent group failed, reason: " + reason);
                    }

                    @Override
                    public void onSuccess() {
                        TransferLog.d("XTMWifi", "removing persistent group succeeded");
                        // The flag is cleared only on success, so a failed deletion is tried again
                        // on the next disconnect.
                        mGroupNetworkIdAcquired = false;
                    }
                });
            }
        }
    }

    /**
     * Tries to remove the group.
     */
    private void removeGroup() {
        if (mWifiManager != null && mChannel != null) {
            mWifiManager.requestGroupInfo(mChannel, new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                    // The manager and channel are checked again because this callback runs later.
                    // A null group means there is nothing to remove.
                    if (group != null && mWifiManager != null && mChannel != null) {

                        TransferLog.d("XTMWifi", "calling removeGroup");

                        mWifiManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onFailure(int reason) {
                                TransferLog.e("XTMWifi", "removing group failed, reason: " + reason);
                            }

                            @Override
                            public void onSuccess() {
                                TransferLog.d("XTMWifi", "removing group succeeded");
                            }
                        });
                    }
                }
            });

        }
    }

    /**
     * Helper method. See {@code cancelConnect(int)}
     */
    private void cancelConnect() {
        cancelConnect(MAX_RETRY_ATTEMPTS);
    }

    /**
     * Calls the cancelConnect method from WifiP2pManager.
     * Will do recursive attempts to cancel the connect in case of failure.
     * The method will do maximum attempts, with a fixed delay using <i>ATTEMPT_DELAY</i>
     *
     * @param attempts
     *  The amount of attempts that we want it to do.
     */
    final void cancelConnect(final int attempts) {
        if (mWifiManager != null && mChannel != null) {

            mWifiManager.cancelConnect(mChannel,  new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    TransferLog.d("XTMWifi", "cancelConnect succeeded.");
                }

                @Override
                public void onFailure(final int reason) {
                    TransferLog.d("XTMWifi", "cancelConnect failed, reason: " + reason);

                    // The retry stops once attempts reaches 0 or P2P is unsupported. Starting from
                    // MAX_RETRY_ATTEMPTS (10), that allows up to 11 cancelConnect calls, 50 ms
                    // apart.
                    if(!(reason == WifiP2pManager.P2P_UNSUPPORTED || attempts == 0)) {
                        // The Handler binds to the looper of the thread running this callback. The
                        // channel was initialized on the main looper.
                        new Handler().postDelayed(new Runnable(){

                            @Override
                            public void run() {
                                TransferLog.d("XTMWifi", "Attempting to cancel connect, attempts left: " + attempts);
                                cancelConnect(attempts - 1);
                            }
                        }, ATTEMPT_DELAY);
                    }
                }
            });
        }
    }

    /**
     * Store peer information.
     *
     * @param mac
     *         the mac address of the peer.
     * @param name
     *         the name of the device.
     */
    private void storePeerInfo(String mac, String name) {
        TransferLog.v("XTMWifi", "storePeerInfo");
        TransferLog.v("XTMWifi", "\tmac: " + mac + ", name: " + name);
        mDeviceToFind = new WifiP2pDevice();
        mDeviceToFind.deviceAddress = mac;
        mDeviceToFind.deviceName = name;
        mFoundDevice = null;
    }

    /**
     * Print state.
     *
     * @param state
     *     The current state
     */
    private void printState(final NetworkInfo.State state) {
        TransferLog.d("XTMWifi", "state changed to " + state);
    }

    /**
     * Is called each time the underlying android system detects a change in the Wifi connection.
     */
    @Override
    public void onConnectionChanged(Intent intent) {

        TransferLog.v("XTMWifi", "");

        // The intent is passed on so a break can be checked against the group it carries.
        handleConnectionChanged(((NetworkInfo)intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO)).getState(), intent);
    }

    /**
     * Is called each time this device information gets updated.
     */
    @Override
    public void onDeviceChanged(Intent intent) {
        TransferLog.v("XTMWifi", "");
        final WifiP2pDevice d = (WifiP2pDevice)intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
        // Names matching the generated PIN pattern are not saved, so resetAfterPIN never restores
        // a generated name as the original.
        if (!d.deviceName.matches(ConnectionUtil.getWifiDirectNameRegExp())) {
            TransferLog.i("XTMWifi", "saving WifiDirect name: " + d.deviceName);
            mOriginalWifiDirectName = d.deviceName;
        }

        printWifiP2pDevice(d);
        if(mDeviceInfoListener != null) {
            mDeviceInfoListener.onWifiDeviceInfoUpdated(d.deviceName, d.deviceAddress);
        }
    }

    /**
     * Is called when a peer has been discovered.
     */
    @Override
    public void onPeersDiscovered() {
        if (mWifiManager != null) {
            mWifiManager.requestPeers(mChannel, this);
        }
    }

    /**
     * Is called when connection info is available.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        printWifiP2pInfo(info);

        // The group owner address is published as the host address for the transfer connection on
        // both sides.
        ConnectionUtil.setHostAddress(info.groupOwnerAddress);
        mIsGroupOwner = info.isGroupOwner;

        TransferLog.e("XTMWifi", "Wifi connection established!");
        TransferLog.e("Wifi connection established!");

        if(mListener != null) {
            mListener.onConnectionEstablished();
        }
    }

    /**
     * Is called when information for P2P group is available.
     */
    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        if (null != group && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The network id is read through the reflection helper and only on API 17 and
                // above. The flag marks it valid for removePersistentGroup.
                mGroupNetworkId = WifiP2pGroupHelper.getNetworkId(group);
                mGroupNetworkIdAcquired = true;
        }
    }

    /**
     * Handles each time the underlying android system detects a change in the Wifi connection.
     *
     * @param newstate the new wifi state.
     * @param intent the Intent the handle (may be null).
     */
    @SuppressWarnings("checkstyle:innerassignment")
    private void handleConnectionChanged(NetworkInfo.State newstate, @Nullable Intent intent) {
        printState(newstate);
        if (mWifiManager == null) {
            return;
        }

        switch (newstate) {
        case CONNECTING:
            break;
        case CONNECTED:
            // Both requests answer back to this object: connection info gives the host address and
            // group-owner role, and group info gives the network id later needed to delete the
            // persistent group.
            mWifiManager.requestConnectionInfo(mChannel, this);
            mWifiManager.requestGroupInfo(mChannel, this);
            break;
        default:
            // Only a state change that leaves an established link counts as a break. If the intent
            // still carries a group with a real network name, the event is ignored and mState
            // stays CONNECTED, so no break is reported. A name that is null or the literal text
            // "null" counts as no group.
            if (mState == NetworkInfo.State.CONNECTED && mListener != null) {

                if (intent != null) {
                    WifiP2pGroup group;
                    if ((group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP)) != null) {
                        final String networkName = group.getNetworkName();
                        if (networkName != null && !networkName.equalsIgnoreCase("null")) {
                            return;
                        }
                    }
                }

                mState = newstate;
                mListener.onConnectionBreak(mState);

                // The copy-on-write list lets a listener remove itself inside onConnectionBreak
                // without disturbing this loop. The primary listener is always told first.
                for(ConnectionBreakListener listener : mConnectionBreakListeners) {
                    listener.onConnectionBreak(mState);
                }
            } else if (mState == NetworkInfo.State.CONNECTING && mListener != null) {
                mState = newstate;
                mListener.onConnectionFailed();
            } else {
                // Any other non-connected state resets to UNKNOWN without notifying anyone.
                mState = NetworkInfo.State.UNKNOWN;
            }
            return;
        }
        // Only CONNECTING and CONNECTED reach this line. Every other state returns from the
        // default branch.
        mState = newstate;
    }

    /**
     * Attempts to locate the wanted device from the scan result is possible.
     *
     * @param deviceList
     *            The peers to scan.
     */
    private WifiP2pDevice findWantedPeer(WifiP2pDeviceList deviceList) {

        TransferLog.v("XTMWifi", "findWantedPeer");

        List<WifiP2pDevice> list = new ArrayList<>();
        list.addAll(deviceList.getDeviceList());

        final String deviceName = mDeviceToFind == null ? "null" : mDeviceToFind.deviceName;
        TransferLog.v("XTMWifi", "Device to find: " + deviceName);
        TransferLog.v("XTMWifi", "list.size: " + list.size());

        // An empty peer list or no stored target yields null.
        if (list.size() > 0 && mDeviceToFind != null) {
            // Loop through the list of found peers
            for (WifiP2pDevice peer : list) {
                TransferLog.v("XTMWifi", "deviceAddress = " + peer.deviceAddress);
                TransferLog.v("XTMWifi", "deviceName = " + peer.deviceName);

                // Check if it is the wanted (PIN) device
                if (peer.deviceName.toLowerCase().contains(mDeviceToFind.deviceName.toLowerCase())) {
                    return peer;
                }
            }
        }
        return null;
    }

    /**
     * Initiate the Wifi connection to the peer with the provided address.
     *
     * @param device
     *            the peer to connect to
     */
    private void connectToPeer(final WifiP2pDevice device) {
        TransferLog.v("XTMWifi", "");
        // Create a configuration and try to connect
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        // Push-button WPS means no PIN is entered during the Wi-Fi handshake. The PIN only shapes
        // the device name that is searched for.
        config.wps.setup = WpsInfo.PBC;
        // The sender asks for intent 0 and the receiver for 15, so the receiver is meant to become
        // group owner.
        config.groupOwnerIntent = mIsSender ? MIN_GROUP_OWNER_INTENT : MAX_GROUP_OWNER_INTENT;
        final String deviceName = device.deviceName;
        final String address = device.deviceAddress;

        TransferLog.v("XTMWifi", "attempting connection to: " + deviceName + "@[" + address + "]");

        mWifiManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                TransferLog.d("XTMWifi", "connecting to device...");
            }

            @Override
            public void onFailure(int reason) {
                TransferLog.d("XTMWifi", "connect to device failed, reason: " + reason);
                // A failed connect request reports setup failure if a listener is still set.
                if (mListener != null) {
                    mListener.onConnectionFailed();
                }
            }
        });
    }

    /**
     * Is called when the underlying android system detects a change in the discovered peers list.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList deviceList) {
        TransferLog.d("XTMWifi", "onPeersAvailable");

        final String deviceName = mFoundDevice == null ? "null" : mFoundDevice.deviceName;
        TransferLog.v("XTMWifi", "Found device: " + deviceName);

        // Only the receiver searches the peer list. It connects at most once until mFoundDevice is
        // cleared by startPeerDiscovery or storePeerInfo.
        if (!mIsSender && mDeviceToFind != null) {
            if (mFoundDevice == null) {
                mFoundDevice = findWantedPeer(deviceList);
                TransferLog.d("XTMWifi", "\tWanted (PIN) device " + ((mFoundDevice == null) ? "NOT found" : "found, attempting connection..."));
                if (mFoundDevice != null) {
                    connectToPeer(mFoundDevice);
                }
            }
        }
    }

    /**
     * Print wifi P2P device info.
     *
     * @param device
     *            Wifi P2P device
     */
    private void printWifiP2pDevice(WifiP2pDevice device) {
        TransferLog.e("XTMWifi", "");
        TransferLog.v("XTMWifi", "\t.deviceAddress = " + device.deviceAddress);
        TransferLog.v("XTMWifi", "\t.deviceName = " + device.deviceName);
        TransferLog.v("XTMWifi", "\t.status = " + device.status);
        TransferLog.v("XTMWifi", "\t.isGroupOwner = " + device.isGroupOwner());
    }

    /**
     * Print wifi P2P state.
     *
     * @param info
     *            Wifi P2P info
     */
    private void printWifiP2pInfo(WifiP2pInfo info) {
        TransferLog.e("XTMWifi", "onConnectionInfoAvailable");
        TransferLog.e("XTMWifi", "Group IS " + (info.groupFormed ? "" : "NOT ") + "formed");
        TransferLog.e("XTMWifi", "This device IS " + (info.isGroupOwner ? "" : "NOT ") + "group owner");
        TransferLog.e("XTMWifi", "Group owner address:" + info.groupOwnerAddress);
    }

    /**
     * Restores the original Wifi Direct name of the device.
     */
    public void resetAfterPIN() {
        if (mIsSender) {
            // If no original name was captured, the generated name stays in place.
            if(mOriginalWifiDirectName != null) {
                TransferLog.v("XTMWifi", "setting original wifi direct name");
                WifiP2pManagerHelper.setDeviceName(mWifiManager, mChannel, mOriginalWifiDirectName, null);
            }
        }
    }

    public void setupForPIN(String remotePin) {
        if (mIsSender) {
            // The sender renames its Wi-Fi Direct device to the name derived from the PIN, which
            // is the name the receiver searches for.
            String wifiDirectName = ConnectionUtil.buildWifiDirectName(remotePin);
            TransferLog.v("XTMWifi", "setting XTM wifi direct name: " + wifiDirectName);
            WifiP2pManagerHelper.setDeviceName(mWifiManager, mChannel, wifiDirectName, null);
        }
    }

    /**
     * Start peer discovery.
     */
    public void startPeerDiscovery() {
        startPeerDiscovery(MAX_RETRY_ATTEMPTS);
    }

    final void startPeerDiscovery(final int attempts) {
        // Clearing the found device lets onPeersAvailable pick and connect to a peer again in this
        // discovery round.
        mFoundDevice = null;
        // This re-registers the receiver, which a full disconnect removes.
        mWifiReceiver.addListener(mContext, this);
        if (mWifiManager != null && mChannel != null) {

            // While discovery is already running, only the current peer list is requested and
            // discoverPeers is not called again.
            if (mIsPeerDiscoveryEnabled) {
                mWifiManager.requestPeers(mChannel, this);
                return;
            } else {
                TransferLog.d("XTMWifi", "starting peer discovery...");
            }

            mWifiManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    TransferLog.d("XTMWifi", "peer discovery successfully started!");

                    mWifiManager.requestPeers(mChannel, WifiConnectionManager.this);
                    // The flag is set only after the system confirms discovery started.
                    // onDiscoveryStateChanged clears it when discovery stops.
                    mIsPeerDiscoveryEnabled = true;
                }

                @Override
                public void onFailure(final int reason) {
                    TransferLog.d("XTMWifi",
                            "peer discovery failed to start, reason: "
                                    + reason);

                    // This checks attempts-1, unlike the cancel and stop retries. Starting from
                    // 10, discoverPeers is called at most 10 times in total.
                    if(!(reason == WifiP2pManager.P2P_UNSUPPORTED || attempts-1 == 0)) {
                        new Handler().postDelayed(new Runnable(){

                            @Override
                            public void run() {
                                TransferLog.d("XTMWifi", "Attempting to start peer discovery, attempts: " + attempts);
                                startPeerDiscovery(attempts - 1);
                            }
                        }, ATTEMPT_DELAY);
                    }
                }
            });
        }
    }

    /**
     * Stop peer discovery.
     */
    private void stopPeerDiscovery() {
        stopPeerDiscovery(MAX_RETRY_ATTEMPTS);
    }

    final void stopPeerDiscovery(final int attempts) {
        // Stopping is skipped unless this manager itself started discovery.
        if (mWifiManager != null && mChannel != null && mIsPeerDiscoveryEnabled) {
            TransferLog.d("XTMWifi", "stopping peer discovery");
            mIsPeerDiscoveryEnabled = false;

            mWifiManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    TransferLog.d("XTMWifi", "stop peer discovery succeeded.");
                }

                @Override
                public void onFailure(final int reason) {
                    TransferLog.d("XTMWifi", "stop peer discovery failed, reason: " + reason);
                    mIsPeerDiscoveryEnabled = true;

                    // Starting from 10, up to 11 stopPeerDiscovery calls are made before giving
                    // up.
                    if(!(reason == WifiP2pManager.P2P_UNSUPPORTED || attempts == 0)) {
                        new Handler().postDelayed(new Runnable(){

                            @Override
                            public void run() {
                                TransferLog.d("XTMWifi", "Attempting to stop peer discovery, attempts left: " + attempts);
                                stopPeerDiscovery(attempts - 1);
                            }
                        }, ATTEMPT_DELAY);
                    }
                }
            });
        }
    }

    @Override
    public void onStateChanged(Intent intent) {
        // The default of -1 matches neither state, so the stored Wi-Fi Direct status is left
        // unchanged.
        final int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
        if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
            TransferApplication.setWifiDirectOn(true);
        } else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
            TransferApplication.setWifiDirectOn(false);
        }
    }

    @Override
    public void onDiscoveryStateChanged(Intent intent) {
        final int discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
        if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
            // Only a stop of discovery this manager started is handled. The sender restarts
            // discovery each time the system stops it, while the receiver stays stopped.
            if (mIsPeerDiscoveryEnabled) {
                mIsPeerDiscoveryEnabled = false;
                if (mIsSender) {
                    startPeerDiscovery();
                }
            }
        }
    }

    /**
     * Interface for receiving wifi connection status.
     * Extends {@link ConnectionBreakListener}.
     */
    public interface WifiConnectionListener extends ConnectionBreakListener {
        /**
         * Called when wifi connection has been established.
         */
        void onConnectionEstablished();

        /**
         * Called when wifi connection setup has been initialized.
         */
        void onConnectionSetup();

        /**
         * Called when wifi connection has failed during setup.
         */
        void onConnectionFailed();
    }

    /**
     * Listener listening on connection breaks.
     */
    public interface ConnectionBreakListener {
        /**
         * Called when the connection has been broken.
         *
         * @param currentState
         *         of the Wifi connection when the
         *         break happened.
         */
        void onConnectionBreak(NetworkInfo.State currentState);
    }

    /**
     * Interface for receiving specific device information, like network name or device name.
     */
    public interface WifiDeviceInfoListener {
        /**
         * Called when some device information changes.
         *
         * @param deviceName
         *         the current name of the device.
         * @param macAddress
         *         the mac address of the device.
         */
        void onWifiDeviceInfoUpdated(String deviceName, String macAddress);
    }
}
