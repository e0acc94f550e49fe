/*
 * Shows the preparation instructions for the other device before pairing, then moves on to Wi-Fi
 * pairing or cloud download selection. onCreate reads the role and upload flags from the launching
 * intent and works out download mode from the stored transfer method. onResume refreshes the
 * instructions, checks Wi-Fi internet for receivers, and closes the screen when the shared
 * communication manager exists but is not started. onButtonClick uses the same flags to choose
 * between going back and moving forward.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.util.CustomizationManager;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.WifiCommunicator;
import com.velnenor.xperiatransfermobile.ui.about.WebViewActivity;
import com.velnenor.xperiatransfermobile.ui.custom.FooterButton;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.cloud.SelectDownloadActivity;
import com.velnenor.xperiatransfermobile.util.AppConfig;
import com.velnenor.xperiatransfermobile.util.AppHelper;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.XTConstants;

public class PrepareDevicesActivity extends TransitionActivity {
    private WifiCommunicator connection;
    private boolean isSender;
    private boolean isTesting = false;
    private boolean isAlreadyUploaded = false;
    private boolean isDownloadMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Extras missing from the intent default to false, so a bare launch acts as a receiver,
        // not in testing, with nothing uploaded.
        isAlreadyUploaded = intent.getBooleanExtra("isAlreadyUploaded", false);
        isSender = intent.getBooleanExtra("isSender", false);
        isTesting = intent.getBooleanExtra("isTesting", false);
        isDownloadMode = AppPreferences.getTransferMethod(this)
                == XTConstants.TRANSFER_METHOD_XTCLOUD;

        setContentView(R.layout.activity_prepare_devices);
        FooterButton footerButton = findViewById(R.id.footer_button);
        footerButton.setSender(isSender);

        // In testing mode connection stays null, which skips the finish check in onResume.
        if (!isTesting) {
            connection = ((TransferApplication)getApplication()).getCommunicationManager();
        }
        setHelpAnchor(this, 2);
    }

    @Override
    public void onResume() {
        super.onResume();
        showInstructions();
        checkWifiAvailability(isSender);

        // A connection that is no longer started closes this screen instead of letting the user
        // pair from it.
        if (connection != null && !connection.isStarted()) {
            finish();
        }
    }

    public void onCannotDownload(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("INTENT_EXTRA_WEBVIEW_URL", getString(R.string.sony_mobile_xt_url));
        startActivity(intent);
    }

    public void onButtonClick(View view) {
        // In download mode with nothing uploaded yet, the user is sent back instead of forward;
        // every other case passes the role to the next screen as isSender.
        if (isDownloadMode && !isAlreadyUploaded) {
            onBackPressed();
            finish();
        } else {
            Intent intent = new Intent(this, isDownloadMode ? SelectDownloadActivity.class : WifiPairActivity.class);
            intent.putExtra("isSender", isSender);
            startActivity(intent);
        }
    }

    protected void checkWifiAvailability(boolean isSender) {
        // Senders skip this check; for a receiver without internet over Wi-Fi, any open dialog is
        // replaced by the wait dialog.
        if (!isSender && !DeviceManager.isInternetAvailableThroughWifi(getApplicationContext())) {
            dismissCurrentDialog();
            showWaitDialog(true);
        }
    }

    @Override
    protected int getTitleTextColor() {
        return isSender ? getResources().getColor(R.color.sender_main_color) : getResources().getColor(R.color.receiver_main_color);
    }

    private void showInstructions() {
        int transferType = AppPreferences.getTransferType(this);
        findViewById(R.id.prepare_devices_layout).setVisibility(View.VISIBLE);
        // The settings and "or" rows are only ever made visible here, never hidden, so in other
        // cases they keep whatever visibility the layout gives them.
        if (isSender || transferType == XTConstants.TRANSFER_TYPE_XTCLOUD_DOWNLOAD
                || transferType == XTConstants.TRANSFER_TYPE_XTCLOUD_UPLOAD
                || transferType == XTConstants.TRANSFER_TYPE_ANDROID || isDownloadMode) {
            findViewById(R.id.settings_row).setVisibility(View.VISIBLE);
            findViewById(R.id.or_row).setVisibility(View.VISIBLE);
        }

        // The store label and icon follow the customization: the Baidu text with the search box
        // package icon, or the Google Play text with the market package icon.
        if (CustomizationManager.shouldUseBaiduStore(this)) {
            ((TextView) findViewById(R.id.install_app_text)).setText(R.string.prepare_other_device_download_from_baidu);
            ((ImageView) findViewById(R.id.google_play_icon)).setImageDrawable(AppHelper.getAppIcon(this, AppConfig.searchBoxPackage));
        } else {
            ((TextView) findViewById(R.id.install_app_text)).setText(R.string.prepare_other_device_download_from_google_play);
            ((ImageView) findViewById(R.id.google_play_icon)).setImageDrawable(AppHelper.getAppIcon(this, AppConfig.marketPackage));
        }
        ((ImageView) findViewById(R.id.settings_icon)).setImageDrawable(AppHelper.getAppIcon(this, AppConfig.settingsPackage));
    }

    @Override
    protected int getStepNumber() {
        return 2;
    }
}
