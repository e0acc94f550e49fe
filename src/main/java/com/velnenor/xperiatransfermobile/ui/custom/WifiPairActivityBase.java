/*
 * Base screen for pairing two devices over Wi-Fi, switching between an NFC/PIN pairing layout and
 * a Wi-Fi Direct disabled layout. onCreate reads the application-wide PairingSession, stores the
 * initial pairing method and wires the PIN/NFC switch. onResume redraws the layout and listens for
 * Wi-Fi P2P and NFC adapter state changes; onPause stops animations and removes that listener. The
 * pairing method in the shared session drives which views and animations are shown, and back or
 * settings navigation marks the session inactive.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.NFCUtils;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.PairingSession;
import com.velnenor.xperiatransfermobile.communication.pairing.PairingMethod;
import com.velnenor.xperiatransfermobile.content.PairingListener;
import com.velnenor.xperiatransfermobile.ui.dialog.ConnectingDialogFragment;
import com.velnenor.xperiatransfermobile.ui.custom.gifview.GifView;
import com.velnenor.xperiatransfermobile.util.ConnectionUtils;
import com.velnenor.xperiatransfermobile.util.XTConstants;

public abstract class WifiPairActivityBase extends TransitionActivity implements PairingListener {

    /**
     * This is the single session held by TransferApplication, so changes to its method or active
     * flag made here are seen by every other user of that session.
     */
    public PairingSession pairingSession;

    protected View nfcPinView;
    protected View wifiDirectDisabledView;
    protected TextView titleView;
    protected TextView subtitleView;
    protected View senderReceiverNfcView;
    protected View nfcInformationView;
    protected View nfcConnectionView;
    protected TransferSwitch pinNfcSwitch;

    private GifView nfcPairAnimation;
    private GifView pinPairAnimation;

    /**
     * This flag records whether stateReceiver is registered, so onPause unregisters only after a
     * successful register; unregistering a receiver that was never registered throws.
     */
    private boolean mReceiverRegistered;

    private BroadcastReceiver stateReceiver = new ConnectionStateReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_pair);

        nfcPinView = findViewById(R.id.normal_nfc_pin_view);
        wifiDirectDisabledView = findViewById(R.id.wifi_direct_disabled_view);
        titleView = (TextView) findViewById(R.id.transition_title);
        subtitleView = (TextView) findViewById(R.id.subtitle);

        senderReceiverNfcView = findViewById(R.id.connection_setup_sender_receiver_nfc);
        nfcInformationView = findViewById(R.id.nfc_information_view);
        nfcConnectionView = findViewById(R.id.nfc_connection_view);
        nfcPairAnimation = (GifView) findViewById(R.id.nfc_pair_animation);
        pinPairAnimation = (GifView) findViewById(R.id.pin_pair_animation);

        // The session must be fetched and its method set before setupTransferSwitch runs, because
        // the switch reads isPinMode and isOptionASelected from it.
        pairingSession = ((TransferApplication) getApplication()).getPairingSession();
        boolean pinPairing = ConnectionUtils.usePinPairing(this, true);
        pairingSession.setPairingMethod(pinPairing ? PairingMethod.PIN : PairingMethod.NFC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupTransferSwitch();
        setupPinInput();
        // Help anchor 4 is the Android connect-by-Wi-Fi help topic.
        setHelpAnchor(this, XTConstants.HELP_ANDROID_CONNECT_BY_WIFI);
    }

    private void setupTransferSwitch() {
        pinNfcSwitch = (TransferSwitch) findViewById(R.id.pin_nfc_switch);
        // The text color follows the session's option A or B selection.
        int textColorId = pairingSession.isOptionASelected() ? R.color.switch_option_a_text : R.color.switch_option_b_text;
        pinNfcSwitch.setTextColorResource(textColorId);
        // The switch can only be toggled on devices that report NFC.
        pinNfcSwitch.setEnabled(NFCUtils.isNFCAvailable(this));
        // The switch starts checked when isPinMode is false.
        pinNfcSwitch.setChecked(!isPinMode());
        pinNfcSwitch.setOnSwitchListener(new PinNfcSwitchListener(this));
    }

    private void setupPinInput() {
        EditText editText = (EditText) findViewById(R.id.sender_pin_code);
        editText.setRawInputType(InputType.TYPE_CLASS_PHONE);
        // The phone input class gives the PIN field a numeric-style keyboard while still accepting
        // raw text.
        editText.setOnFocusChangeListener(new PinFocusListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A receiver is registered only when at least one action was added. A device with neither
        // Wi-Fi Direct nor NFC therefore gets no receiver, and mReceiverRegistered stays false.
        IntentFilter filter = new IntentFilter();
        refreshPairingState();

        if (DeviceManager.isWifiDirectSupported(this)) {
            filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        }
        if (NFCUtils.isNFCAvailable(this)) {
            filter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        }
        if (filter.countActions() > 0) {
            registerReceiver(stateReceiver, filter);
            mReceiverRegistered = true;
        }

        View goToSettingsButton = findViewById(R.id.wifi_gotosettings_button);
        // onGoToSettings disables this button to block repeated taps, and returning to the screen
        // enables it again.
        goToSettingsButton.setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAnimations();
        if (mReceiverRegistered) {
            unregisterReceiver(stateReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * While sync is paused, the NFC/PIN pairing views are shown; otherwise, the Wi-Fi Direct
     * disabled view is shown.
     */
    protected void refreshPairingState() {
        if (TransferApplication.isSyncPaused()) {
            updateNfcLayout();
        } else {
            showWifiDirectLayout();
        }
    }

    private void updateNfcLayout() {
        stopAnimations();
        boolean isNfcAvailable = NFCUtils.isNFCAvailable(this);
        // This flag is true only when NFC hardware exists but is turned off. With no NFC hardware,
        // the flag is false and the not-supported subtitle is shown.
        boolean isNfcNotEnabled = isNfcAvailable && !NFCUtils.isNfcEnabled(this);
        titleView.setText(R.string.pair_devices_title);
        subtitleView.setText(isNfcAvailable ? R.string.pair_devices_text
                : R.string.sender_receiver_connection_nfc_not_supported);

        // When NFC is off, the information view replaces the connection view. Example: NFC present
        // but disabled gives info view visible, connection view gone, NFC animation gone, and
        // stopPinAnimation called at the end.
        nfcInformationView.setVisibility(isNfcNotEnabled ? View.VISIBLE : View.GONE);
        nfcConnectionView.setVisibility(isNfcNotEnabled ? View.GONE : View.VISIBLE);

        senderReceiverNfcView.setVisibility(isPinMode() ? View.VISIBLE : View.GONE);

        // A missing isSender extra counts as sender.
        boolean isSender = getIntent().getBooleanExtra("isSender", true);
        nfcPairAnimation.setVisibility(isNfcNotEnabled || !isPinMode() ? View.GONE : View.VISIBLE);
        pinPairAnimation.setVisibility(!isPinMode() && isSender ? View.VISIBLE : View.GONE);

        nfcPinView.setVisibility(View.VISIBLE);
        wifiDirectDisabledView.setVisibility(View.GONE);

        // The switch is enabled here when NFC exists and is never disabled in this method, so it
        // keeps the state set by setupTransferSwitch otherwise.
        if (isNfcAvailable) {
            pinNfcSwitch.setEnabled(true);
        }
        if (isNfcNotEnabled || !isPinMode()) {
            stopPinAnimation();
        } else {
            startNfcAnimation();
        }
    }

    private void showWifiDirectLayout() {
        // SDK versions above JELLY_BEAN (API 16) get the alternate subtitle text. onGoToSettings
        // uses the same cutoff to choose which settings screen to open.
        int subtitleTextId = DeviceManager.getSDKVersion() > Build.VERSION_CODES.JELLY_BEAN
                ? R.string.sender_receiver_connection_wifi_information_text_jb_or_later
                : R.string.sender_receiver_connection_wifi_information_text;
        setTitleAndSubtitle(R.string.wifi_direct_title, subtitleTextId);
        nfcPinView.setVisibility(View.GONE);
        wifiDirectDisabledView.setVisibility(View.VISIBLE);
    }

    /**
     * The result is the session's isNfcPairing value.
     */
    protected boolean isPinMode() {
        return pairingSession.isNfcPairing();
    }

    protected void showCancelDialog(DialogInterface.OnCancelListener confirmListener) {
        showDialogFragment(new ConnectingDialogFragment().build(this, confirmListener));

    }

    protected boolean dismissDialogIfShowing() {
        // currentDialog comes from the parent activity. The method returns true only when a
        // visible dialog was dismissed, which lets onBackPressed consume the back press.
        boolean isDialogShowing = currentDialog != null && currentDialog.isVisible();
        if (isDialogShowing) {
            dismissCurrentDialog();
        }
        return isDialogShowing;
    }

    /**
     * Click listener for the go-to-settings buttons, opening the matching system settings screen.
     * @param v Button which was clicked
     */
    public void onGoToSettings(View v) {
        View button = findViewById(R.id.wifi_gotosettings_button);
        button.setEnabled(false);
        // The clicked button counts as the Wi-Fi button only when its direct parent is the Wi-Fi
        // Direct disabled view. Any other go-to-settings button opens NFC settings on newer SDKs.
        boolean isWifiIntent = v.getParent() == findViewById(R.id.wifi_direct_disabled_view);
        // Pairing is deactivated before the settings screen is started.
        prepareForExternalActivity();

        if (DeviceManager.getSDKVersion() > Build.VERSION_CODES.JELLY_BEAN) {
            startActivity(new Intent(isWifiIntent ? Settings.ACTION_WIFI_SETTINGS : Settings.ACTION_NFC_SETTINGS));
        } else {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * No pairing runs while the user is in a system settings screen.
     */
    protected void prepareForExternalActivity() {
        pairingSession.setActive(false);
    }

    @Override
    public void onBackPressed() {
        // The session is deactivated on every back press, even one that only closes a dialog. The
        // pairing method is reset to NOT_SELECTED only when the screen is actually left.
        pairingSession.setActive(false);
        if (!dismissDialogIfShowing()) {
            pairingSession.setPairingMethod(PairingMethod.NOT_SELECTED);
            super.onBackPressed();
        }
    }

    private void setTitleAndSubtitle(int titleId, int subtitleId) {
        titleView.setText(getText(titleId));
        subtitleView.setText(getText(subtitleId));
    }

    private void startNfcAnimation() {
        nfcPairAnimation.showPairingAnimation();
    }

    private void stopAnimations() {
        nfcPairAnimation.stop();
        pinPairAnimation.stop();
    }

    private void stopPinAnimation() {
        // Despite its name, this calls showPairingAnimation on the PIN animation view.
        pinPairAnimation.showPairingAnimation();
    }

    /**
     * Stores the new method in the session, then redraws through refreshPairingState. The
     * animation is started afterwards so it follows the redraw: the NFC animation for nfcPairing,
     * otherwise stopPinAnimation.
     */
    void switchPairingMode(boolean nfcPairing) {
        stopAnimations();
        pairingSession.setPairingMethod(nfcPairing ? PairingMethod.NFC : PairingMethod.PIN);
        refreshPairingState();
        if (nfcPairing) {
            startNfcAnimation();
        } else {
            stopPinAnimation();
        }
    }


    @Override
    protected int getStepNumber() {
        return 4;
    }

    /**
     * The Wi-Fi pairing learns of the peer through the transfer state, so peer events change
     * nothing here.
     */
    @Override
    public void onPeerFound() {
    }

    @Override
    public void onPeerLost() {
    }

    /**
     * The view must be attached to a window so that its token identifies the keyboard to hide.
     * Flags 0 hide the keyboard without extra conditions.
     */
    protected void hideKeyboard(View v) {
        InputMethodManager inputManager = (InputMethodManager)
                this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
