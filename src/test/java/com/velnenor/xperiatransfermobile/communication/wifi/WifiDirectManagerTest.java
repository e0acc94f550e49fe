/*
 * Drives a Wi-Fi Direct pairing from start to finish against the Radio shadow, which answers
 * discovery at once and records each device name and connect request in static lists. The sender
 * sets its name from a PIN. The receiver is then given that PIN in an Intent and fed a
 * peers-changed broadcast, and must issue exactly one connect, to the peer whose name matches. A
 * connection-changed broadcast with a formed group must then reach the listener as connecting
 * followed by done. It must also make the group owner address available through ConnectionConfig.
 */
package com.velnenor.xperiatransfermobile.communication.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.velnenor.xperiatransfermobile.communication.socket.ConnectionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Pairing over Wi-Fi Direct: the sender renames itself prefix+PIN, the receiver finds the peer
 * with that name and connects to become group owner; the group owner address is then the peer
 * address of the socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectManagerTest.Radio.class)
public class WifiDirectManagerTest {

    /** Stands in for the Wi-Fi Direct radio: answers requests and records what is asked. */
    @Implements(WifiP2pManager.class)
    public static class Radio extends ShadowWifiP2pManager {
        /**
         * Handed out by requestPeers. These lists are static and never cleared, so what one test
         * adds is still there for the next test in the same run.
         */
        static final List<WifiP2pDevice> peers = new ArrayList<>();
        static final List<WifiP2pConfig> connects = new ArrayList<>();
        static final List<String> names = new ArrayList<>();

        /**
         * Reports success at once, so discovery never fails or waits here.
         */
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            l.onSuccess();
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener l) {
            // Hands over a copy, so peers added after this call do not change the list already
            // delivered.
            l.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(peers)));
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            l.onSuccess();
        }

        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            l.onSuccess();
        }

        @Implementation
        protected void setDeviceName(WifiP2pManager.Channel c, String name,
                WifiP2pManager.ActionListener l) {
            // Only records the name; the listener is never called back, neither with success nor
            // with failure.
            names.add(name);
        }

        @Override
        @Implementation
        protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config,
                WifiP2pManager.ActionListener l) {
            connects.add(config);
            // After recording, the base shadow's connect runs as usual.
            super.connect(c, config, l);
        }
    }

    /**
     * Builds a peer with only its name and address set; every other field keeps its default.
     */
    private static WifiP2pDevice device(String name, String address) {
        WifiP2pDevice d = new WifiP2pDevice();
        d.deviceName = name;
        d.deviceAddress = address;
        return d;
    }

    @Test
    public void senderNamesItselfAndReceiverConnectsToThatName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manager is a process-wide singleton; start from a fresh one on this test's app.
        java.lang.reflect.Field instance = WifiDirectManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        final List<String> events = new ArrayList<>();
        WifiDirectManager.ConnectionListener listener = new WifiDirectManager.ConnectionListener() {
            @Override public void onConnectionDone() { events.add("done"); }
            @Override public void onConnectionLost() { events.add("lost"); }
            @Override public void onConnecting() { events.add("connecting"); }
            @Override public void onStateChanged(NetworkInfo.State state) { events.add("" + state); }
        };

        // The sender shows itself under the prefix and its PIN.
        WifiDirectManager sender = WifiDirectManager.getInstance(app, true);
        sender.setDeviceName("0042");
        // Index 0 is the first name asked for in this run, since the list is never cleared.
        assertEquals(ConnectionConfig.prefixedName("0042"), Radio.names.get(0));
        assertTrue(Radio.names.get(0).matches(ConnectionConfig.deviceNamePattern()));

        // The receiver is given the PIN and looks for that name among the peers.
        WifiDirectManager receiver = WifiDirectManager.getInstance(app, false);
        receiver.setConnectionListener(listener);
        // A peer with an unrelated name comes first, so the right peer has to be picked by name,
        // not by position.
        Radio.peers.add(device("Living room TV", "aa:aa:aa:aa:aa:aa"));
        Radio.peers.add(device(Radio.names.get(0), "02:00:00:00:00:42"));
        receiver.connect(new Intent().putExtra(
                "com.velnenor.xperiatransfermobile.intent.extra.PIN", "0042"));
        // The peers-changed broadcast prompts the receiver to ask for peers; idling the main
        // looper lets that path run through to the connect.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, Radio.connects.size());
        WifiP2pConfig config = Radio.connects.get(0);
        assertEquals("02:00:00:00:00:42", config.deviceAddress);
        // 15 is the top of the group owner intent range, so the receiver asks to become group
        // owner; pairing uses push-button WPS.
        assertEquals(15, config.groupOwnerIntent);
        assertEquals(WpsInfo.PBC, config.wps.setup);

        // The link comes up: the group owner address becomes the socket's peer address.
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        WifiP2pManager p2p = (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);
        ((Radio) org.robolectric.shadow.api.Shadow.extract(p2p)).setConnectionInfo(receiver.channel, info);
        // The extra reports the link as CONNECTED; the other NetworkInfo arguments are passed as
        // given.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 13, 0, true,
                        NetworkInfo.State.CONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();

        // The exact list also shows that neither onStateChanged nor onConnectionLost was called on
        // this path.
        assertEquals("[connecting, done]", events.toString());
        assertTrue(receiver.isGroupOwner());
        assertEquals(InetAddress.getLoopbackAddress(), ConnectionConfig.getGroupOwnerAddress());
    }
}
