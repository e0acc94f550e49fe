/*
 * Runs one Wi-Fi Direct pairing attempt for either side, chosen by the "isSender" extra. onCreate
 * wires the shared communicator and the side's content controller, and registers this activity as
 * that controller's state listener. The sender generates a PIN, sets it as its device name and
 * locks the field. The receiver starts a search through handleIntent once a four-digit PIN is left
 * in the field. Results come back through onStateChanged: CONNECTED, unless cancelled, moves to
 * the next screen on the UI thread, while CONNECTION_FAILED is only logged.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.PairingSession;
import com.velnenor.xperiatransfermobile.communication.WifiCommunicator;
import com.velnenor.xperiatransfermobile.communication.socket.ConnectionConfig;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.ui.custom.WifiPairActivityBase;
import com.velnenor.xperiatransfermobile.ui.receiver.ReceiverWaitingTransferActivity;
import com.velnenor.xperiatransfermobile.ui.sender.SenderExtractionActivity;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Wi-Fi Direct pairing. The sender names itself after a four-digit PIN that it shows; the receiver
 * enters that PIN and looks for the peer of that name. Once connected, the sender goes on to
 * SenderExtractionActivity and the receiver to ReceiverWaitingTransferActivity.
 */
public class WifiPairActivity extends WifiPairActivityBase implements ContentController.ContentRestoreListener {

    /**
     * Both session fields are set to the same pairingSession object from the base class;
     * startPairing marks it active through this one.
     */
    PairingSession pairingMonitor;

    PairingSession pairingListener;

    /**
     * While false, a CONNECTION_FAILED report is logged; each startPairing clears it.
     */
    boolean dismissed;

    /**
     * While true, a CONNECTED report is ignored and the screen stays; each startPairing clears it.
     */
    boolean cancelled;

    EditText inputField;

    private boolean isSender;

    private WifiCommunicator connection;

    private ContentController controller;

    /**
     * Registered in onResume and unregistered in onPause; unregistering a receiver that is not
     * registered throws IllegalArgumentException, so the two calls must stay paired.
     */
    private final BroadcastReceiver wifiReceiver = new WifiPairReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as the sender side.
        isSender = getIntent().getBooleanExtra("isSender", true);
        TransferApplication app = (TransferApplication) getApplication();
        pairingMonitor = pairingSession;
        pairingListener = pairingSession;
        connection = app.getCommunicationManager();
        // Each side listens to a different controller; onDestroy removes the listener from
        // whichever one is picked here.
        controller = isSender ? app.getSenderManager() : app.getReceiverManager();
        controller.addStateListener(this);
        connection.attachContext(this);

        inputField = (EditText) findViewById(R.id.sender_pin_code);
        inputField.setOnEditorActionListener(new EditorActionFocusClearer(this));
        if (isSender) {
            // The sender shows its PIN; the receiver types it in.
            String pin = ConnectionConfig.generatePin();
            connection.setDeviceName(pin);
            inputField.setText(pin);
            // Disabled so the PIN the sender shows cannot be edited.
            inputField.setEnabled(false);
        } else {
            inputField.setOnFocusChangeListener(new WifiPairFocusListener(this));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(wifiReceiver, new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(wifiReceiver);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so later state changes no longer reach this activity.
        controller.removeStateListener(this);
        super.onDestroy();
    }

    final void handleWifiChange() {
        refreshPairingState();
    }

    /**
     * A four-digit PIN left in the field starts the search for the sender of that PIN.
     */
    final void onFocusLost(View v) {
        hideKeyboard(v);
        String pin = inputField.getText().toString();
        // Any other length, such as three digits or an empty field, starts nothing; length is the
        // only check made on the input.
        if (pin.length() == 4) {
            startPairing(pin);
        }
    }

    private void startPairing(String pin) {
        // Both flags are cleared at the start of each attempt, so a cancel from an earlier attempt
        // does not suppress this one's CONNECTED or CONNECTION_FAILED.
        dismissed = false;
        cancelled = false;
        pairingMonitor.setActive(true);
        // The cancel dialog is up before the search begins, so the user can stop it at once.
        showCancelDialog(new WifiPairCancelListener(this));
        Intent pinIntent = new Intent();
        // The PIN reaches the communicator as an intent extra under this key, not through a
        // setter.
        pinIntent.putExtra("com.velnenor.xperiatransfermobile.intent.extra.PIN", pin);
        connection.handleIntent(pinIntent);
    }

    final void stopPairing() {
        connection.startTransfer(false);
    }

    final void reportResult(String result) {
        TransferLogger.debug("WifiPair", "pairing " + result);
    }

    @Override
    public void onStateChanged(TransferStatus status, Object additionalInfo) {
        // The screen switch is posted with runOnUiThread because starting an activity and
        // dismissing dialogs must happen on the UI thread, whatever thread delivers the state.
        if (status == TransferStatus.CONNECTED && !cancelled) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openTransferScreen();
                }
            });
        } else if (status == TransferStatus.CONNECTION_FAILED && !dismissed) {
            reportResult("failed");
        }
    }

    private void openTransferScreen() {
        // Guards against a second CONNECTED, or one that arrives while the screen is closing,
        // starting the next screen again.
        if (isFinishing()) {
            return;
        }
        reportResult("connected");
        // The dialog is dismissed before finish so it is not left attached to a finishing
        // activity.
        dismissDialogIfShowing();
        Intent intent = new Intent(this, isSender ? SenderExtractionActivity.class
                : ReceiverWaitingTransferActivity.class);
        // The side is carried forward in the same extra this screen read.
        intent.putExtra("isSender", isSender);
        startActivity(intent);
        // finish takes the pairing screen off the back stack, so Back from the next screen does
        // not return here.
        finish();
    }
}
