/*
 * Lets the user pick cable or Wi-Fi Direct as the transfer medium, then opens
 * UsbConnectionActivity or WifiPairActivity with the sender flag. onCreate initialises the
 * application and works out which media the device supports, showing a not-supported dialog when
 * neither is. onResume checks the cable option again against the current USB mode and closes the
 * screen if the pairing session is no longer active. The sender role is read from the shared
 * PairingSession every time.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.PairingSession;
import com.velnenor.xperiatransfermobile.ui.dialog.NotSupportedDialogBuilder;
import com.velnenor.xperiatransfermobile.ui.custom.OptionView;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.util.AppUtils;
import com.velnenor.xperiatransfermobile.util.SettingsUtil;

public class WifiUsbActivity extends TransitionActivity implements View.OnClickListener {

    private PairingSession transferConnection;
    private OptionView wirelessOption;
    private OptionView cableOption;
    private boolean cableSupported;
    private boolean wifiDirectSupported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_medium);

        cableOption = (OptionView) findViewById(R.id.connect_device_cable);
        wirelessOption = (OptionView) findViewById(R.id.connect_device_wireless);

        cableOption.setOnClickListener(this);
        wirelessOption.setOnClickListener(this);

        ((TransferApplication) getApplication()).init();
        // init runs before the session is fetched from the application, and setup continues only
        // after both.
        transferConnection = ((TransferApplication) getApplication()).getPairingSession();
        setHelpAnchor(this, 2);

        cableSupported = SettingsUtil.isCableSupported(WifiUsbActivity.this);

        // A receiver also needs USB host support for the cable option.
        if (!isSender()){
            cableSupported &= DeviceManager.isUSBHostSupported(WifiUsbActivity.this);
        }

        cableOption.setEnabled(cableSupported);
        cableOption.setSummaryText(getString(cableSupported ? R.string.connect_cable_info_text :
                R.string.connect_cable_not_supported_info_text));

        wifiDirectSupported = DeviceManager.isWifiDirectSupported(
                WifiUsbActivity.this);

        /* Set up and enable the Options */
        wirelessOption.setEnabled(wifiDirectSupported);
        wirelessOption.setSummaryText(getString(wifiDirectSupported ?
                R.string.connect_wireless_info_text :
                R.string.connect_wifi_direct_not_supported_info_text));

        // With neither medium available, the not-supported dialog is shown under a fixed tag.
        if (!cableSupported && !wifiDirectSupported) {
            showDialog(new NotSupportedDialogBuilder().build(this),
                    "cable_and_wifi_not_supported_dialog", true);
        }

        setupOptions(R.id.connect_device_cable, R.id.connect_device_wireless);
    }

    // called when activity is reused. Still has state in memory
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused activity takes the cable-support flag from the extra, defaulting to true, and
        // the following onResume applies it.
        if (intent != null) {
            cableSupported = intent.getBooleanExtra(
                    "EXTRA_CABLE_TRANSFER_IS_SUPPORTED", true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        int color;

        if (isSender()) {
            color = getResources().getColor(R.color.sender_main_color);
        } else {
            color = getResources().getColor(R.color.receiver_main_color);
        }

        cableOption.setTintColor(color);
        wirelessOption.setTintColor(color);

        String usbMode = SettingsUtil.getSystemProperty(this, "sys.usb.state", "mtp");
        // The USB mode comes from the sys.usb.state property, defaulting to "mtp". A value such as
        // "mtp,adb" contains "mtp" and allows the cable.
        boolean mtpEnabled = usbMode.contains("mtp");

        /*
         * If USB cable is supported and mtp enabled using the cable is allowed
         * If USB cable is not supported cable transfer is not allowed
         */
        cableOption.setEnabled(cableSupported && mtpEnabled);

        // The enabled state set just above replaces the one from onCreate. A supported cable in a
        // mode without mtp is disabled, and its summary asks the user to set MTP.
        if (cableSupported) {
            cableOption.setSummaryText(getString(mtpEnabled ?
                    R.string.connect_cable_info_text : R.string.connect_cable_set_mtp_info_text));
        } else {
            cableOption.setSummaryText(getString(R.string.connect_cable_not_supported_info_text));
        }

        // If the pairing session is no longer active, the screen closes.
        if (!transferConnection.isActive()) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {

        Class<?> clazz = null;
        // The id of the clicked view's parent LinearLayout decides the target activity.
        LinearLayout selectedTab = (LinearLayout) v.getParent();
        switch (selectedTab.getId()) {
            case R.id.connect_device_cable:
                clazz = UsbConnectionActivity.class;
                break;
            case R.id.connect_device_wireless:
                clazz = WifiPairActivity.class;
                break;
        }

        AppUtils.prepare(getApplicationContext());
        Intent intent = new Intent(this, clazz);
        // The target screen reads the role from the "isSender" extra.
        intent.putExtra("isSender", isSender());
        startActivity(intent);
    }

    @Override
    protected int getStepNumber() {
        return 3;
    }

    @Override
    protected int getTitleTextColor() {
        return isSender() ? getResources().getColor(R.color.sender_main_color) :
                getResources().getColor(R.color.receiver_main_color);
    }

    private boolean isSender() {
        return transferConnection.isSender();
    }
}
