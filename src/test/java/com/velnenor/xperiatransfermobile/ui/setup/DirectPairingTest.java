/*
 * Covers the direct-transfer set-up, from choosing send or receive through PIN pairing. The
 * PeerSearch shadow replaces WifiP2pManager: it records the device name the app sets and counts
 * discovery calls, and does nothing for peer requests or stopping. Because no peer can ever be
 * found, the tests report the connection themselves through onConnectionDone on the application's
 * communication manager. The shadow's fields are static and no test resets them.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.ui.dialog.ConnectingDialogFragment;
import com.velnenor.xperiatransfermobile.ui.receiver.ReceiverWaitingTransferActivity;
import com.velnenor.xperiatransfermobile.ui.sender.SenderExtractionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Direct transfer set-up: send or receive, the "prepare devices" step and the Wi-Fi Direct PIN
 * pairing, up to the hand-over to the other phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = DirectPairingTest.PeerSearch.class)
public class DirectPairingTest {

    /** The other phone is not here: peer searches are only counted. */
    @Implements(WifiP2pManager.class)
    public static class PeerSearch extends ShadowWifiP2pManager {
        /**
         * Counts discoverPeers calls. It is static so the test reads it without reaching the
         * shadow instance.
         */
        static int searches;
        /**
         * The last name passed to setDeviceName, null until the app sets one.
         */
        static String deviceName;

        @Implementation
        protected void setDeviceName(WifiP2pManager.Channel channel, String name,
                WifiP2pManager.ActionListener listener) {
            // None of these methods calls its listener, so code waiting for a success or failure
            // callback gets no answer.
            deviceName = name;
        }

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            searches++;
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        }
    }

    @Test
    public void sendChoiceLeadsToPairingAsSender() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.PACKAGE_USAGE_STATS);
        SenderReceiverActivity choice = Robolectric.buildActivity(SenderReceiverActivity.class).setup().get();
        // The click goes to the card's inner button_layout, as on the other method screens.
        choice.findViewById(R.id.device_mode_send).findViewById(R.id.button_layout).performClick();
        Intent prepare = shadowOf(choice).getNextStartedActivity();
        assertEquals(PrepareDevicesActivity.class.getName(), prepare.getComponent().getClassName());
        assertTrue(prepare.getBooleanExtra("isSender", false));

        PrepareDevicesActivity devices = Robolectric.buildActivity(PrepareDevicesActivity.class, prepare).setup().get();
        devices.findViewById(R.id.footer_button).performClick();
        Intent pair = shadowOf(devices).getNextStartedActivity();
        assertEquals(WifiPairActivity.class.getName(), pair.getComponent().getClassName());
        assertTrue(pair.getBooleanExtra("isSender", false));

        // The sender shows its PIN and, once the receiver has connected, starts extracting.
        WifiPairActivity pairing = Robolectric.buildActivity(WifiPairActivity.class, pair).setup().get();
        EditText pin = pairing.findViewById(R.id.sender_pin_code);
        // The sender's PIN has four characters, and the field cannot be edited on the sender side.
        assertEquals(4, pin.getText().length());
        assertFalse(pin.isEnabled());
        // The sender is found by the name it now carries, which ends in the PIN.
        assertTrue(PeerSearch.deviceName.endsWith(pin.getText().toString()));
        ((TransferApplication) app).getCommunicationManager().onConnectionDone();
        ShadowLooper.idleMainLooper();
        assertEquals(SenderExtractionActivity.class.getName(),
                shadowOf(pairing).getNextStartedActivity().getComponent().getClassName());
        // Handing over to extraction must also close the pairing screen.
        assertTrue(pairing.isFinishing());
    }

    @Test
    public void receiverPairsWithTheEnteredPin() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WifiPairActivity.class).putExtra("isSender", false);
        WifiPairActivity pairing = Robolectric.buildActivity(WifiPairActivity.class, intent).setup().get();
        EditText pin = pairing.findViewById(R.id.sender_pin_code);
        // On the receiving side the PIN field is editable.
        assertTrue(pin.isEnabled());
        pin.setText("0042");
        // Setting the text does not start pairing by itself; the focus-lost listener is called by
        // hand, as leaving the field would, and that submits the PIN.
        pin.getOnFocusChangeListener().onFocusChange(pin, false);
        ShadowLooper.idleMainLooper();
        // Pairing must be active, with at least one peer search counted by the shadow.
        assertTrue(pairing.pairingMonitor.isActive());
        assertTrue(PeerSearch.searches > 0);

        ((TransferApplication) app).getCommunicationManager().onConnectionDone();
        ShadowLooper.idleMainLooper();
        assertEquals(ReceiverWaitingTransferActivity.class.getName(),
                shadowOf(pairing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turningTheReceiverWhileItPairsKeepsTheConnectingDialog() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WifiPairActivity.class).putExtra("isSender", false);
        ActivityController<WifiPairActivity> pairing = Robolectric.buildActivity(WifiPairActivity.class, intent).setup();
        EditText pin = pairing.get().findViewById(R.id.sender_pin_code);
        pin.setText("0042");
        pin.getOnFocusChangeListener().onFocusChange(pin, false);
        ShadowLooper.idleMainLooper();

        // recreate() destroys and rebuilds the activity as a rotation would. The connecting dialog
        // is then looked up by its class-name tag in the new activity's fragment manager, and it
        // must still show the connecting text.
        pairing.recreate();
        ShadowLooper.idleMainLooper();
        DialogFragment connecting = (DialogFragment) pairing.get().getFragmentManager()
                .findFragmentByTag(ConnectingDialogFragment.class.getName());
        TextView text = connecting.getDialog().findViewById(R.id.dialog_progress_text);
        assertEquals(app.getString(R.string.connecting), text.getText().toString());
    }
}
