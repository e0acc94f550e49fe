/*
 * Runs the cable-setup step of pairing. onCreate sets the shared pairing session to USB, with a
 * sender or receiver role and a Bluetooth server or client role. It also registers for USB-state,
 * transfer-event and broadcast callbacks, and stores this device's peer info. Every USB-state
 * change or resume rebuilds the screen in updateUi, which also leads the user through enabling
 * Bluetooth and discoverability before pairing starts. Those prompts appear first as an in-app
 * dialog and afterwards as system requests whose answers return in onActivityResult. When the
 * transfer listener reports CONNECTED, the activity opens the sender's or receiver's next screen
 * and finishes.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.MtpUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.libxtadditionals.reflection.UsbManagerHelper;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.PairingSession;
import com.velnenor.xperiatransfermobile.communication.connection.ConnectionMedium;
import com.velnenor.xperiatransfermobile.communication.connection.UsbConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.connection.UsbConnectionWatcher;
import com.velnenor.xperiatransfermobile.communication.connection.UsbState;
import com.velnenor.xperiatransfermobile.communication.connection.UsbStateListener;
import com.velnenor.xperiatransfermobile.communication.connection.bluetooth.ConnectionRole;
import com.velnenor.xperiatransfermobile.content.ContentListener;
import com.velnenor.xperiatransfermobile.content.PairingListener;
import com.velnenor.xperiatransfermobile.content.TransferEvent;
import com.velnenor.xperiatransfermobile.ui.dialog.ActivateBluetoothDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ConnectingDialogFragment;
import com.velnenor.xperiatransfermobile.ui.dialog.ConnectionInterruptedDialog;
import com.velnenor.xperiatransfermobile.ui.custom.FooterButton;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ReceiverWaitingTransferActivity;
import com.velnenor.xperiatransfermobile.ui.sender.SenderExtractionActivity;
import com.velnenor.xperiatransfermobile.util.Analytics;
import com.velnenor.xperiatransfermobile.util.AnalyticsEvent;
import com.velnenor.xperiatransfermobile.util.ContentPathResolver;
import com.velnenor.xperiatransfermobile.util.SettingsUtil;

public class UsbConnectionActivity extends TransitionActivity implements UsbStateListener, PairingListener {

    /**
     * Read from the "isSender" extra, defaulting to true. It chooses the content listener, the
     * illustrations and texts, and which screen follows CONNECTED.
     */
    private boolean isSender;
    /**
     * Read only when CONNECTION_FAILED arrives, to label the pairing analytics event as cancelled
     * rather than failed.
     */
    boolean connectionCancelled = false;
    protected PairingSession transferConnection;

    private ContentListener contentListener;

    private UsbConnectionMonitor usbConnectionMonitor;
    /**
     * State seen at the end of the previous updateUi. The receiver uses it to tell whether
     * PEER_XTM_DISCOVERED came directly after CONNECTED.
     */
    private UsbState lastUsbState;

    /**
     * Defaults to isSender when the "bluetoothServer" extra is absent. A server takes the SERVER
     * role and is also asked to become discoverable.
     */
    private boolean isBluetoothServer;
    BluetoothAdapter bluetoothAdapter = null;

    /**
     * Set at the end of onCreate, after its first updateUi, so the footer is updated only from the
     * next updateUi on, such as the one in onResume.
     */
    private boolean showFooter = false;

    /**
     * Stops prompts from stacking: set when an enable or discoverable request starts and cleared
     * when its result arrives in onActivityResult.
     */
    boolean enablingBluetooth = false;

    /**
     * Once true, later prompts skip the in-app dialog and launch the system request directly.
     */
    private boolean dialogShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransferLogger.info("XTM_USB", "");
        setContentView(R.layout.activity_usb_connection_setup);
        isSender = getIntent().getBooleanExtra("isSender", true);
        isBluetoothServer = getIntent().getBooleanExtra("bluetoothServer", isSender);

        TransferLogger.info("XTM_USB",
                "isSender: " + isSender
                        + ", isBluetoothServer: " + isBluetoothServer);

        TransferApplication mainApplication = (TransferApplication) getApplication();

        int illustration = R.drawable.cable_illustration_green_grey;
        int subtitle = R.string.sender_usb_cable_connection_information_text;

        if (isSender) {
            contentListener = mainApplication.getSenderListener();
        } else {
            contentListener = mainApplication.getReceiverListener();
            illustration = R.drawable.cable_illustration_grey_green;
            subtitle = R.string.receiver_usb_cable_connection_information_text;
        }

        // Track analytics
        Analytics.getInstance().start();
        Analytics.getInstance().sendEvent(Analytics.getInstance().getTracker(),
                "method used", "usb");


        // Updates GUI
        ((TextView) findViewById(R.id.subtitle)).setText(subtitle);


        contentListener.register(this);

        // Show cable setup image

        ((ImageView) findViewById(R.id.usb_cable_illustration)).setImageResource(illustration);

        // Role and medium are set on the shared session here, before updateUi can reach
        // checkBluetoothState and start pairing.
        transferConnection = ((TransferApplication) getApplication()).getPairingSession();

        usbConnectionMonitor = UsbConnectionMonitor.getInstance(this);
        // The current state is captured as the baseline before listening starts, so the first
        // updateUi compares against a known previous state.
        lastUsbState = usbConnectionMonitor.getState();
        usbConnectionMonitor.addListener(this);

        transferConnection.setReceiver(!isSender);

        transferConnection.setRole(isBluetoothServer ?
                ConnectionRole.SERVER : ConnectionRole.CLIENT);

        transferConnection.setMedium(ConnectionMedium.USB_CABLE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before the adapter check, so the unregister in onDestroy has a match even
        // when the activity finishes just below.
        registerReceiver(stateReceiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter no pairing can happen, so the screen closes before peer info
        // is stored or state is drawn.
        if (bluetoothAdapter == null) {
            TransferLogger.error("XTM_USB", "Bluetooth is not available");
            finish();
            return;
        }

        storeP2pInfo();
        updateUi();
        setHelpAnchor(this, 3);

        showFooter = UsbConnectionWatcher.isSupported(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        TransferLogger.debug("XTM_USB", "");
        super.onPause();
    }

    @Override
    protected void onResume() {
        TransferLogger.debug("XTM_USB", "");
        super.onResume();

        // Only a DISCONNECTED monitor is asked to refresh before the UI is rebuilt from its state.
        if (usbConnectionMonitor.getState() == UsbState.DISCONNECTED) {
            usbConnectionMonitor.refresh();
        }
        updateUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        contentListener.unregister(this);
        usbConnectionMonitor.removeListener(this);
        unregisterReceiver(stateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving through the Up button, like Back, clears the USB medium choice on the
                // shared session before navigating away.
                transferConnection.setMedium(ConnectionMedium.NOT_SELECTED);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        transferConnection.setMedium(ConnectionMedium.NOT_SELECTED);
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TransferLogger.debug("XTM_USB",
                "requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Request 1 comes from enableBluetooth and request 2 from ensureDiscoverable. A refusal of
        // either closes the screen; success runs the Bluetooth check again so pairing can start.
        switch(requestCode) {
            case 1:
                enablingBluetooth = false;
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is enabled now
                    checkBluetoothState();
                    updateUi();
                } else {
                    finish();
                }
                break;
            case 2:
                enablingBluetooth = false;
                // The discoverable request returns the granted duration on success. A positive
                // code such as 300 counts as accepted; zero (RESULT_CANCELED) or a negative code
                // counts as refused.
                if (resultCode < 0 || resultCode == Activity.RESULT_CANCELED) {
                    // Bluetooth discoverability is not enabled
                    finish();
                } else {
                    // Bluetooth discoverability is enabled now
                    checkBluetoothState();
                    updateUi();
                }
                break;
        }
    }

    /**
     * The footer and next button show only when visible is true. Clicking the button goes through
     * the same permission check as onNextClicked.
     */
    private void updateFooter(boolean visible) {
        FooterButton footerButton = (FooterButton) findViewById(R.id.next_button);
        footerButton.setSender(isSender);

        if (visible) {
            findViewById(R.id.footer).setVisibility(View.VISIBLE);
            footerButton.setVisibility(View.VISIBLE);
            footerButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectIfPermitted();
                }
            });
        } else {
            findViewById(R.id.footer).setVisibility(View.GONE);
            footerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Constructs a UsbConnectionWatcher only when ContentPathResolver reports availability;
     * otherwise onPermissionMissing runs. Shared by onNextClicked and the footer button.
     */
    final void connectIfPermitted() {
        if (ContentPathResolver.isAvailable(this)) {
            new UsbConnectionWatcher(this, true);
        } else {
            onPermissionMissing();
        }
    }

    @Override
    protected void onNextClicked() {
        connectIfPermitted();
    }


    /**
     * Either asks for Bluetooth to be turned on, or starts pairing on the application context and,
     * for a server, asks for discoverability. It runs on each updateUi that sees a cable, so
     * startPairing can be called more than once.
     */
    private void checkBluetoothState() {
        if (!bluetoothAdapter.isEnabled()) {
            enableBluetooth();
        } else {
            // If bluetooth is enabled start the pairing process
            transferConnection.startPairing(getApplicationContext(), null);
            if (isBluetoothServer) {
                ensureDiscoverable();
            }
        }
    }


    /**
     * The first prompt shows the in-app ActivateBluetoothDialog with a BluetoothEnableListener.
     * Later prompts start the system ACTION_REQUEST_ENABLE with request code 1, answered in
     * onActivityResult.
     */
    final void enableBluetooth() {
        if (!enablingBluetooth) {
            TransferLogger.info("XTM_USB", "enableBluetooth");
            enablingBluetooth = true;
            if (!dialogShown) {
                dismissCurrentDialog();
                showDialog(new ActivateBluetoothDialog()
                        .configureBluetoothPrompt(this, new BluetoothEnableListener(this)));
                dialogShown = true;
            } else {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        }
    }

    final void ensureDiscoverable() {
        // When reached from checkBluetoothState the device is a server, so the first test already
        // holds. Nothing happens if the adapter is already connectable and discoverable, or if
        // another prompt is pending.
        if ((isBluetoothServer || (isSender && DeviceManager.isUSBConnected(this)))
                && bluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
                && !enablingBluetooth) {

            TransferLogger.debug("XTM_USB", "ensure discoverable");
            enablingBluetooth = true;
            if (!dialogShown) {
                dismissCurrentDialog();
                showDialog(new ActivateBluetoothDialog().configureBluetoothPrompt(this, new DiscoverableListener(this)));
                dialogShown = true;
            } else {
                Intent discoverableIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                // Asks for 300 seconds of discoverability; the answer comes back with request code
                // 2.
                discoverableIntent.putExtra(
                        BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                startActivityForResult(discoverableIntent, 2);
            }
        }
    }

    /**
     * Displays a progress dialog if none is shown
     */
    protected void showProgressDialog(final OnCancelListener cancelListener, int textId) {
        // A non-null progressDialog means one is already shown, so a second call keeps the first
        // dialog and its text.
        if (progressDialog == null) {
            TransferLogger.debug("XTM_USB", "");
            progressDialog = new ConnectingDialogFragment().build(this, cancelListener, textId);
            showDialog(progressDialog);
        }
    }

    /**
     * Dismisses the progress dialog if it is shown
     */
    protected void dismissProgressDialog() {
        // Acts only when progressDialog is a ConnectingDialogFragment; the dismissal itself goes
        // through dismissCurrentDialog.
        if (progressDialog != null && progressDialog instanceof ConnectingDialogFragment) {
            dismissCurrentDialog();
        }
    }

    /**
     * Created during construction, before any updateUi or transfer event can pass it to
     * showProgressDialog.
     */
    private OnCancelListener cancelListener = new CancelListener(this);

    @Override
    public void onTransferStateChanged(TransferEvent state, Object param) {
        TransferLogger.info("XTM_USB", "state = " + state);

        Intent intent;

        // CONNECTED unregisters this listener before starting SenderExtractionActivity or
        // ReceiverWaitingTransferActivity and finishing, so later transfer events do not reach the
        // closing screen.
        switch (state) {
            case CONNECTING:
                trackEvent(new AnalyticsEvent("Android: pairing", "status", "ok"));
                showProgressDialog(cancelListener, R.string.connecting);
                break;
            case CONNECTED:
                dismissProgressDialog();
                contentListener.unregister(this);
                intent = new Intent(this,
                        isSender ? SenderExtractionActivity.class :
                                ReceiverWaitingTransferActivity.class);
                startActivity(intent);
                finish();
                break;
            case CONNECTION_FAILED:
                String action = connectionCancelled ? "cancelled" : "failed";
                trackEvent(new AnalyticsEvent("Android: pairing", "status", action));
                dismissProgressDialog();
                break;
        }
    }

    /**
     * Initialised at construction so onCreate can register it for battery, scan-mode and
     * Bluetooth-state broadcasts.
     */
    private BroadcastReceiver stateReceiver = new StateReceiver(this);

    @Override
    public void onUsbStateChanged(UsbState usbState) {
        TransferLogger.debug("XTM_USB", "state " + usbState);
        // The refresh work touches views, so it is posted to the UI thread instead of running on
        // the calling thread.
        runOnUiThread(new UiRefreshRunnable(this));
    }

    @Override
    public void onPeerFound() {
    }

    @Override
    public void onPeerLost() {
    }

    @Override
    protected int getStepNumber() {
        // Fourth step, following the medium choice in WifiUsbActivity, which reports step 3.
        return 4;
    }

    @Override
    protected int getTitleTextColor() {
        return isSender ? getResources().getColor(R.color.sender_main_color) :
                getResources().getColor(R.color.receiver_main_color);
    }

    /**
     * Works out three flags and a subtitle from the role, the monitor state and the USB check in
     * DeviceManager, then applies them. A true cableError leads to showCableError(false), which
     * gives the green picture and an enabled button; false shows the red error picture. For
     * example, a receiver in ATTACHED shows the opening-device progress, dismisses it in
     * CONNECTED, and in PEER_XTM_DISCOVERED right after CONNECTED shows the connecting progress
     * with the connecting-to-sender text.
     */
    final void updateUi() {
        boolean cableError;
        boolean footer;
        boolean instruction;
        int info = R.string.receiver_usb_cable_start_xtm_information_text;
        UsbState state = usbConnectionMonitor.getState();

        if (isSender) {
            // For the sender, the cable check comes from DeviceManager rather than the monitor
            // state. A connected cable hides the footer and starts the Bluetooth steps.
            if (DeviceManager.isUSBConnected(this)) {
                checkBluetoothState();
                footer = false;
                info = R.string.sender_usb_cable_start_xtm_information_text;
            } else {
                footer = true;
                info = R.string.sender_usb_cable_connection_information_text;
            }

            instruction = true;
            cableError = state == UsbState.DISCONNECTED;
        } else {
            // The receiver runs the Bluetooth steps in every state except DISCONNECTED.
            if (state != UsbState.DISCONNECTED) {
                checkBluetoothState();
            }

            switch (state) {
                case DISCONNECTED:
                    footer = true;
                    cableError = !DeviceManager.isUSBConnected(this);
                    instruction = true;
                    dismissProgressDialog();
                    info = R.string.receiver_usb_cable_connection_information_text;
                    break;
                case ATTACHED:
                    footer = false;
                    cableError = true;
                    instruction = false;
                    showProgressDialog(cancelListener, R.string.opening_device);
                    info = R.string.receiver_usb_cable_start_xtm_information_text;
                    break;
                case CONNECTED:
                    footer = false;
                    cableError = true;
                    instruction = false;
                    dismissProgressDialog();
                    info = R.string.receiver_usb_cable_start_xtm_information_text;
                    break;
                case PEER_XTM_DISCOVERED:
                    footer = false;
                    cableError = true;
                    instruction = false;
                    // Only a step straight from CONNECTED to PEER_XTM_DISCOVERED shows the
                    // connecting progress. Otherwise the progress is dismissed and the default
                    // start text stays.
                    if (lastUsbState == UsbState.CONNECTED) {
                        showProgressDialog(cancelListener, R.string.connecting);
                        info = R.string.receiver_usb_cable_connecting_to_sender_information_text;
                    } else {
                        dismissProgressDialog();
                    }
                    break;
                // TIMEOUT shows the interruption dialog and then takes the values of the default
                // branch.
                case TIMEOUT:
                    showDialog(new ConnectionInterruptedDialog().build(this,
                            new TimeoutListener(this)));
                    // falls through
                default:
                    footer = false;
                    cableError = true;
                    instruction = true;
                    info = R.string.receiver_usb_cable_connection_information_text;
                    break;
            }
        }

        /* Show cable error if cables are missing or wrong */
        if (cableError) {
            showCableError(false);
        } else {
            showCableError(true);
        }

        // When UsbConnectionWatcher is not supported, the footer is left as it is.
        if (showFooter) {
            updateFooter(footer);
        }
        // Show receiver instruction text when cables are connected
        if (instruction && cableError && !isSender) {
            // The receiver instruction shows only when both instruction and cableError are set.
            // Examples are TIMEOUT, or DISCONNECTED while DeviceManager reports no USB connection.
            findViewById(R.id.usb_instruction_text).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.usb_instruction_text).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.subtitle)).setText(info);

        // Stored last so the next call can see which state came before it.
        lastUsbState = state;
    }

    void trackEvent(AnalyticsEvent event) {
        if (!(isSender || !Analytics.getInstance().isEnabled())) {

        }
    }

    /**
     * Without ContentPathResolver readiness nothing is stored and onStoreFailed runs;
     * onPermissionsGranted calls this method again.
     */
    private void storeP2pInfo() {
        // Store p2p info
        if (ContentPathResolver.isReady(this)) {
            // From Android 6, a sender with MTP available switches the USB function to MTP and
            // unlocks USB data through UsbManagerHelper. Without MTP it shows the MTP instruction
            // instead.
            if (isSender
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (SettingsUtil.isMtpAvailable(this)) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbManagerHelper.setCurrentFunction(usbManager, UsbManagerHelper.USB_FUNCTION_MTP);
                    UsbManagerHelper.setUsbDataUnlocked(usbManager, true);
                } else {
                    findViewById(R.id.usb_mtp_instruction_text).setVisibility(View.VISIBLE);
                }
            }

            String bluetoothAdress;
            // Below Android 6 the adapter reports its address. From Android 6 the address is read
            // from the secure setting "bluetooth_address", because the adapter API there no longer
            // returns the hardware address.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdress = bluetoothAdapter.getAddress();
            } else {
                bluetoothAdress = Settings.Secure.getString(getContentResolver(),
                        "bluetooth_address");
            }

            TransferLogger.info("XTM_USB",
                    "Store p2p info, address: " + bluetoothAdress);
            // The address is handed to MtpUtils to be stored as this device's peer info.
            MtpUtils.storeMyP2pInfo(this, bluetoothAdress);
        } else {
            onStoreFailed();
        }
    }

    @Override
    protected void onPermissionsGranted() {
        storeP2pInfo();
    }

    /**
     * hasError is true when there is a cable problem. The next button is disabled and error visuals
     * are shown. False restores the green illustration and enables the button.
     */
    private void showCableError(boolean hasError) {
        TransferLogger.info("XTM_USB",
                "The usb cables are inserted wrong: " + hasError);
        findViewById(R.id.next_button).setEnabled(!hasError);
        // Besides disabling the button, the error shows the status view with a role-specific help
        // text and a red-marked illustration. The green pictures match the ones chosen in
        // onCreate.
        findViewById(R.id.usb_connection_status).setVisibility(hasError ? View.VISIBLE : View.GONE);

        if (hasError) {
            int text = R.string.sender_usb_cable_connection_help_text;
            if (!isSender) {
                text = R.string.receiver_usb_cable_connection_help_text;
            }
            ((TextView) findViewById(R.id.usb_error_text)).setText(text);

            ((ImageView) findViewById(R.id.usb_cable_illustration)).setImageResource(
                    isSender ? R.drawable.cable_illustration_red_grey :
                            R.drawable.cable_illustration_grey_red);
        } else {
            ((ImageView) findViewById(R.id.usb_cable_illustration)).setImageResource(
                    isSender ? R.drawable.cable_illustration_green_grey :
                            R.drawable.cable_illustration_grey_green);
        }
    }
}
