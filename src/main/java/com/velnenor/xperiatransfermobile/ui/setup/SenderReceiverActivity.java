/*
 * Lets the user choose whether this phone sends or receives in a direct Wi-Fi transfer, and sets
 * that role on the shared communication manager. onCreate records the Wi-Fi state, asks the
 * application to enable Wi-Fi and marks the method as direct. onStart releases services and
 * fetches the connection before registering for Wi-Fi Direct events, and onStop unregisters. A
 * click sets the role, then usage access and location permission are checked in turn before
 * PrepareDevicesActivity opens with the chosen role. Wi-Fi Direct enable and disable events pause
 * and resume syncing.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.WifiCommunicator;
import com.velnenor.xperiatransfermobile.communication.wifi.WifiDirectManager;
import com.velnenor.xperiatransfermobile.receivers.WifiDirectBroadcastReceiver;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.UsageAccessDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.XTConstants;

/**
 * Activity to choose sender or receiver device.
 */
public class SenderReceiverActivity extends TransitionActivity implements View.OnClickListener, WifiDirectBroadcastReceiver.WifiP2pListener {
    private WifiCommunicator connection;
    /**
     * The listener is added in onStart and removed in onStop, matching the start and stop
     * lifecycle.
     */
    private WifiDirectBroadcastReceiver wifiDirectReceiver = new WifiDirectBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_sender);
        findViewById(R.id.device_mode_send).setOnClickListener(this);
        findViewById(R.id.device_mode_receive).setOnClickListener(this);
        // The state is read before enableWifi is called, so the stored value is the one from
        // before this screen changed anything.
        storePreviousWifiState();
        ((TransferApplication)getApplication()).enableWifi();
        AppPreferences.setTransferMethod(this, XTConstants.TRANSFER_METHOD_DIRECT);
        setHelpAnchor(this, 2);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((TransferApplication)getApplication()).releaseServices();
        // The connection is fetched after releaseServices on each start, so onClick and
        // launchActivity use the manager current at that point.
        connection = ((TransferApplication)getApplication()).getCommunicationManager();
        wifiDirectReceiver.addListener(getBaseContext(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.subtitle)).setText(
                DeviceManager.isSenderOnly() ? R.string.receiver_mode_not_available_txt : R.string.sender_receiver_screen_title);
        // On sender-only devices the receive option is disabled and the subtitle says receiver
        // mode is not available; this is checked again on each resume.
        findViewById(R.id.device_mode_receive).setEnabled(!DeviceManager.isSenderOnly());
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (wifiDirectReceiver != null) {
            wifiDirectReceiver.removeListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // TransferMethodActivity launches this screen for a result, and it records the return in
        // its start state whatever the result code.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        // The option is identified by the id of the clicked view's parent layout.
        int id = ((LinearLayout) v.getParent()).getId();
        boolean sender = false;
        switch (id) {
            case R.id.device_mode_send:
                // Sender passes false and receiver passes true, through setReceiverRole,
                // to the connection's role.
                setReceiverRole(false);
                sender = true;
                break;
            case R.id.device_mode_receive:
                // A receiver without internet over Wi-Fi gets the wait dialog and returns before
                // any role is set or permission checked.
                if (!DeviceManager.isInternetAvailableThroughWifi(getApplicationContext())) {
                    dismissCurrentDialog();
                    showWaitDialog(false);
                    return;
                } else {
                    setReceiverRole(true);
                }
                break;
        }

        // Usage access is checked here only for senders. Location permission is requested only
        // when isTargetSdkOrHigher(O) holds, and onLocationGranted continues the chain.
        if (sender && !(PermissionUtil.isUsageAccessGranted(getApplicationContext()))) {
            showDialogFragment(new UsageAccessDialog().buildUsageAccessDialog(this));
        } else if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O) && !PermissionUtil.isLocationPermissionGranted(this)) {
            requestLocationPermissions();
        } else {
            launchActivity(PrepareDevicesActivity.class);
        }
    }

    @Override
    protected void onLocationGranted() {
        // After location is granted, usage access is required whichever role was chosen, unlike in
        // onClick, where receivers skip that check.
        if (!(PermissionUtil.isUsageAccessGranted(getApplicationContext()))) {
            showDialogFragment(new UsageAccessDialog().buildUsageAccessDialog(this));
        } else {
            launchActivity(PrepareDevicesActivity.class);
        }
    }

    private void launchActivity(Class<?> activityToLaunch) {
        Intent selectSender = new Intent(this, activityToLaunch);
        // The isSender extra is the role set by the button pressed.
        selectSender.putExtra("isSender", connection.isSender());
        startActivity(selectSender);
    }

    private void setReceiverRole(boolean isReceiver) {
        connection.setRole(isReceiver);
    }

    @Override
    public void onStateChanged(Intent intent) {
        // A missing extra gives -1, which matches neither state and changes nothing.
        int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);

        if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
            TransferApplication.setSyncPaused(true);
        } else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
            TransferApplication.setSyncPaused(false);
        }
    }

    @Override
    public void onConnectionStateChanged(Intent intent) {
        // n/a
    }

    @Override
    public void onPeersChanged() {
        // n/a
    }

    @Override
    public void onThisDeviceChanged(Intent intent) {
        // n/a
    }

    @Override
    public void onDiscoveryStateChanged(Intent intent) {
        // n/a
    }

    private void storePreviousWifiState() {
        boolean isWifiEnabled = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
        WifiDirectManager.setPreviousWifiState(isWifiEnabled);
    }

    @Override
    protected int getStepNumber() {
        return 1;
    }
}
