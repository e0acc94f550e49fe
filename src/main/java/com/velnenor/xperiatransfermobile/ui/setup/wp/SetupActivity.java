/*
 * Runs the wired pairing setup on the receiving side. It sets up the transfer service in the
 * server role with a USB-cable connection type, watches the MTP cable state through the connection
 * manager, and moves from a cables screen to a Bluetooth screen. Each MTP change runs
 * updateConnectionState on the UI thread, which switches screens, asks for Bluetooth to be enabled
 * and made discoverable, shows or hides the connection progress dialog, and decides whether a next
 * button is offered. Receiver state changes report pairing results to analytics, and CONNECTED
 * hands over to CollectingDataTransferActivity.
 */
package com.velnenor.xperiatransfermobile.ui.setup.wp;

import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.TransferServiceConnection;
import com.velnenor.xperiatransfermobile.communication.connection.ConnectionManager;
import com.velnenor.xperiatransfermobile.communication.connection.ConnectionType;
import com.velnenor.xperiatransfermobile.communication.connection.MtpListener;
import com.velnenor.xperiatransfermobile.communication.connection.MtpState;
import com.velnenor.xperiatransfermobile.communication.connection.UsbHostDetector;
import com.velnenor.xperiatransfermobile.communication.connection.bluetooth.BluetoothHelper;
import com.velnenor.xperiatransfermobile.communication.connection.bluetooth.Role;
import com.velnenor.xperiatransfermobile.content.ConnectionState;
import com.velnenor.xperiatransfermobile.content.DeviceSupportChecker;
import com.velnenor.xperiatransfermobile.content.StateListener;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.BluetoothInfoDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ConnectionProgressDialog;
import com.velnenor.xperiatransfermobile.ui.receiver.wp.CollectingDataTransferActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ios.UsbHostDetectionActivity;
import com.velnenor.xperiatransfermobile.util.Analytics;

public class SetupActivity extends TransitionActivity implements MtpListener,
        StateListener {
    /**
     * Package.toString adds a "package " prefix, so the tag reads as that prefix, the package
     * name, a slash and SetupActivity.
     */
    static final String logTag = SetupActivity.class.getPackage()
            + "/" + SetupActivity.class.getSimpleName();

    protected TransferServiceConnection transferService;

    /**
     * Picks the cancelled rather than the failed analytics label when the connection fails.
     */
    boolean userCancelled = false;

    BluetoothAdapter bluetoothAdapter = null;

    /**
     * True while an enable or discoverable request is outstanding; onActivityResult clears it, so
     * only one system Bluetooth prompt is requested at a time.
     */
    boolean requestPending = false;

    /**
     * Shared by the enable and discoverable requests, so the BluetoothInfoDialog explanation
     * appears only before the first of them; later requests launch the system prompt directly.
     */
    private boolean rationaleShown = false;

    private ConnectionManager connectionManager;

    /**
     * State from the previous updateConnectionState pass; PEER_XTM_DISCOVERED is handled
     * differently when it follows CONNECTED.
     */
    private MtpState lastMtpState;

    /**
     * Cleared in onCreate and on every resume, and set by updateConnectionState once the MTP state
     * is no longer DISCONNECTED; Bluetooth requests are made only while it is true.
     */
    private boolean active;

    private DeviceSupportChecker transferApp;

    /**
     * 2 on the cables screen and 3 on the Bluetooth screen; the show methods compare against it,
     * so each layout is set up once per switch.
     */
    private int screenId;

    private boolean receiverRegistered = false;

    /**
     * Fixed in onCreate from UsbHostDetector.isAvailable; while false, the next button is never
     * touched.
     */
    private boolean showNextButton = false;

    private DialogInterface.OnCancelListener cancelListener = new ConnectionCancelListener(this);

    /**
     * Registered in initConnection for battery and scan-mode broadcasts; receiverRegistered lets
     * onDestroy unregister it only once.
     */
    private BroadcastReceiver stateReceiver = new StateReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransferLogger.info(logTag, "ExtractionActivity.onCreate");
        active = false;
        // showCablesScreen also calls initConnection. showNextButton is assigned afterwards, so
        // the updateConnectionState call made during that setup leaves the next button alone.
        showCablesScreen();
        showNextButton = UsbHostDetector.isAvailable(this);

    }

    public void initConnection() {
        transferApp = ((TransferApplication) getApplication())
                .getReceiverManager();
        transferApp.addStateListener(this);
        transferService = ((TransferApplication) getApplication())
                .getTransferService();
        connectionManager = ConnectionManager.getInstance((Context) this);
        connectionManager.setActive(true);
        // lastMtpState starts from the current cable state before this activity listens for
        // changes.
        lastMtpState = connectionManager.getState();
        connectionManager.addListener((MtpListener) this);
        transferService.setActive(true);
        transferService.setRole(Role.SERVER);
        transferService.setConnectionType(ConnectionType.USB_CABLE);

        IntentFilter statusFilter = new IntentFilter();
        statusFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        statusFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        registerReceiver(stateReceiver, statusFilter);
        receiverRegistered = true;

        // Without a Bluetooth adapter the setup closes; otherwise the adapter's current enabled
        // state is recorded before the first state update.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // check if bluetooth is supported
        if (bluetoothAdapter == null) {
            TransferLogger.error(logTag, "Bluetooth is not available");
            finish();
        } else {

            BluetoothHelper.setInitialState(bluetoothAdapter.isEnabled());
            updateConnectionState();
        }
    }

    @Override
    public void onStateChanged(ConnectionState state, Object arg) {
        TransferLogger.info(logTag, "onStateChanged " + state);
        switch (state) {
        case CONNECTING:
            // CONNECTING shows the progress dialog; showConnectionDialog does nothing if a
            // connection dialog is already up.
            showConnectionDialog(cancelListener, R.string.connecting);
            break;

        case CONNECTED:
            dismissConnectionDialog();
            Analytics.getInstance().track(
                    new com.velnenor.xperiatransfermobile.util.AnalyticsEvent(
                            "Windows: pairing", "status", "ok"));
            // The listener is removed before CollectingDataTransferActivity starts, so this
            // finishing activity gets no further state changes.
            transferApp.removeStateListener(this);
            startActivity(new Intent(this, CollectingDataTransferActivity.class));
            finish();
            break;

        case CONNECTION_FAILED:
            String eventType;
            // The dialog is dismissed for either label.
            if (userCancelled) {
                eventType = "cancelled";
            } else {
                eventType = "failed";
            }
            Analytics.getInstance().track(
                    new com.velnenor.xperiatransfermobile.util.AnalyticsEvent(
                            "Windows: pairing", "status", eventType));
            dismissConnectionDialog();
            break;

        default:
            break;
        }
    }

    @Override
    public void onPeerReady() {
    }

    @Override
    public void onPeerLost() {
    }

    public void showCablesScreen() {
        // screenId starts at 0, so onCreate always takes this branch once; later calls only redo
        // the layout and connection setup after a switch away from screen 2.
        if (screenId != 2) {
            screenId = 2;
            setupActionBar();
            TransferLogger.debug(logTag, "setConnectCablesScreen");
            showLayout(R.layout.activity_pairing_wp);
            initConnection();
        }
    }

    public void showBluetoothScreen() {
        // Unlike the cables screen, this switch does not set up the connection again.
        if (screenId != 3) {
            screenId = 3;
            setupActionBar();
            TransferLogger.debug(logTag, "setConnectBluetoothScreen");
            showLayout(R.layout.activity_connect_bluetooth_wp);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TransferLogger.debug(logTag, "onActivityResult " + requestCode + ", "
                + resultCode);

        // Request 1 is the enable prompt. RESULT_OK continues the flow, normally on to the
        // discoverable request, and any refusal closes the setup.
        if (requestCode == 1) {
            requestPending = false;
            if (resultCode == Activity.RESULT_OK) {
                ensureBluetoothEnabled();
                updateConnectionState();
            } else {
                finish();
            }
        } else if (requestCode == 2) {
            // Request 2 is the discoverable prompt, whose result code is the granted duration: a
            // negative code or RESULT_CANCELED closes the setup, and any other value, such as 300,
            // continues.
            requestPending = false;
            if (resultCode < 0 || resultCode == Activity.RESULT_CANCELED) {
                finish();
            } else {
                ensureBluetoothEnabled();
                updateConnectionState();
            }
        }
    }

    @Override
    public void onMtpStateChanged(MtpState mtpState) {
        TransferLogger.debug(logTag, "onMtpStateChanged " + mtpState);
        // The update changes views, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                updateConnectionState();

            }
        });
    }

    @Override
    protected void onResume() {

        TransferLogger.debug(logTag, "onResume");
        super.onResume();
        // active is reset on every resume and set again by updateConnectionState only if the state
        // is not DISCONNECTED, so no Bluetooth prompt is requested while detached.
        active = false;
        if (connectionManager != null) {
            // A disconnected manager is asked to refresh before the state is read again.
            if (connectionManager.getState() == MtpState.DISCONNECTED) {
                connectionManager.refresh();
            }
            updateConnectionState();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (transferApp != null) {
            transferApp.removeStateListener(this);
        }
        if (connectionManager != null) {
            connectionManager.removeListener(this);
        }
        if (receiverRegistered) {
            unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
    }

    protected void showConnectionDialog(DialogInterface.OnCancelListener listener,
            int text) {

        // Only one connection dialog is kept: while connectionDialog is non-null, a new text such
        // as connecting does not replace opening_device.
        if (connectionDialog == null) {
            TransferLogger.debug(logTag, "showConnectionDialog");
            connectionDialog = new ConnectionProgressDialog()
                    .create(this, listener, text);

            showDialog(connectionDialog);
        }
    }

    protected void dismissConnectionDialog() {
        // Nothing is dismissed unless the tracked dialog is a ConnectionProgressDialog.
        if (connectionDialog != null
                && connectionDialog instanceof ConnectionProgressDialog) {

            dismissCurrentDialog();
        }
    }

    @Override
    protected int getScreenId() {
        return screenId;
    }

    private void showLayout(int res) {
        // Each layout switch registers the screen again.
        setContentView(res);
        registerScreen(this, 12);
    }

    private void ensureBluetoothEnabled() {
        // With Bluetooth already on, the transfer service starts and discoverability is requested;
        // otherwise enabling is requested first, and its answer returns to onActivityResult as
        // request 1.
        if (active) {
            if (bluetoothAdapter.isEnabled()) {
                transferService.start(getApplicationContext(), null);
                requestDiscoverable();
            } else {
                requestBluetoothEnable();
            }
        }
    }

    final void requestBluetoothEnable() {
        if (!requestPending && active) {
            TransferLogger.info(logTag, "enableBluetooth");
            requestPending = true;
            // The first request shows the BluetoothInfoDialog, whose button launches the system
            // enable prompt; later requests launch the prompt directly.
            if (!rationaleShown) {
                dismissCurrentDialog();
                showDialog(new BluetoothInfoDialog().create(this, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                    }
                }));
                rationaleShown = true;
            } else {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        }
    }

    final void requestDiscoverable() {
        // Skipped while inactive, while another request is pending, or when the adapter is already
        // connectable and discoverable.
        if (active
                && bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
                && !requestPending) {
            TransferLogger.debug(logTag, "ensure discoverable");
            requestPending = true;
            if (!rationaleShown) {
                dismissCurrentDialog();
                showDialog(new BluetoothInfoDialog().create(this, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Discoverability is requested for 300 seconds; the granted value comes
                        // back as the result code of request 2.
                        Intent discoverableIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                        discoverableIntent.putExtra(
                                BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                        startActivityForResult(discoverableIntent, 2);
                    }

                }));
                rationaleShown = true;
            } else {
                Intent discoverableIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                        300);
                startActivityForResult(discoverableIntent, 2);
            }
        }
    }

    final void updateConnectionState() {
        // Example: ATTACHED switches to the Bluetooth screen, sets active, starts the Bluetooth
        // requests and shows the opening-device dialog with no next button.
        MtpState state = connectionManager.getState();
        boolean allowNext = true;
        // Any state other than DISCONNECTED turns analytics off, moves to the Bluetooth screen and
        // starts the Bluetooth requests.
        if (!(state == MtpState.DISCONNECTED)) {
            Analytics.getInstance().setEnabled(false);
            showBluetoothScreen();
            active = true;
            ensureBluetoothEnabled();
        }

        // allowNext stays true only for DISCONNECTED; every other state hides the next button.
        switch (state) {
        case DISCONNECTED:
            dismissConnectionDialog();
            break;

        case ATTACHED:
            showConnectionDialog(cancelListener, R.string.opening_device);
            allowNext = false;
            break;

        case CONNECTED:
            dismissConnectionDialog();
            allowNext = false;
            break;

        case PEER_XTM_DISCOVERED:
            // After CONNECTED, discovering the peer shows the connecting dialog; after any other
            // state it dismisses the dialog, so ATTACHED followed by PEER_XTM_DISCOVERED dismisses
            // it.
            if (lastMtpState == MtpState.CONNECTED) {
                showConnectionDialog(cancelListener, R.string.connecting);
                allowNext = false;
                break;
            }
            dismissConnectionDialog();
            // fall through
        default:
            allowNext = false;
            break;
        }

        // Recorded after the switch, so the PEER_XTM_DISCOVERED check compares against the
        // previous state.
        lastMtpState = state;

        if (showNextButton) {
            updateNextButton(allowNext);
        }
    }

    private void updateNextButton(boolean allowNext) {
        // findViewById returns null when the current layout has no next button, and then nothing
        // changes; otherwise the footer and button are shown or hidden together.
        Button nextButton = (Button) findViewById(R.id.next_button);

        if (allowNext && nextButton != null) {
            findViewById(R.id.footer).setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNextClicked();
                }
            });
        } else if (nextButton != null) {
            findViewById(R.id.footer).setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
    }

    final void onNextClicked() {
        // Without USB host support the user sees the unsupported message instead of the detection
        // screen.
        if (DeviceManager.isUSBHostSupported(this)) {
            Intent intent = new Intent(this, UsbHostDetectionActivity.class);
            startActivity(intent);
        } else {
            showUsbHostUnsupported();
        }
    }

    @Override
    protected void onContinue() {
        // Continuing behaves the same as tapping the next button.
        onNextClicked();
    }

}
