/*
 * Shows the instructions for preparing both devices, using the _wp text variants set in
 * initTextViews, and leads on to SetupActivity. It can record an analytics event that the screen
 * was used. On each resume it blocks the screen when the launcher icon is disabled and closes
 * itself when the transfer service is not running.
 */
package com.velnenor.xperiatransfermobile.ui.setup.wp;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.TransferServiceConnection;
import com.velnenor.xperiatransfermobile.ui.about.WebViewActivity;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.util.Analytics;
import com.velnenor.xperiatransfermobile.util.FeatureFlags;

public class PrepareDevicesActivity extends TransitionActivity {

    private TransferServiceConnection transferService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_devices);
        initTextViews();
        // The event is tracked and dispatched only when the QR_SCREEN_TRACKING flag is on.
        if (FeatureFlags.QR_SCREEN_TRACKING) {
            Analytics.getInstance().trackEvent(Analytics.getInstance().getCategory(),
                    "status", "qr screen used");
            Analytics.getInstance().dispatch();
        }
        transferService = ((TransferApplication) getApplication())
                .getTransferService();

        registerScreen(this, 11);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A disabled launcher icon dismisses any dialog and blocks the screen; the running check
        // below still applies either way.
        if (!DeviceManager.isLauncherIconEnabled(getApplicationContext())) {
            dismissCurrentDialog();
            setBlocked(true);
        }

        if (!transferService.isRunning()) {
            // the transfer service is not running
            finish();
        }

    }

    public void onCannotDownload(View v) {
        // Opens the web view on a URL from a string resource, passed under the
        // INTENT_EXTRA_WEBVIEW_URL key.
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("INTENT_EXTRA_WEBVIEW_URL",
                getString(R.string.sony_mobile_xt_url));
        startActivity(i);
    }

    public void onButtonClick(View v) {
        // Moves on to the pairing setup while this screen stays in the back stack.
        Intent i = new Intent(this, SetupActivity.class);
        startActivity(i);
    }

    @Override
    protected int getScreenId() {
        return 1;
    }

    private void initTextViews() {
        ((TextView) findViewById(R.id.both_devices_needed_text))
                .setText(R.string.prepare_other_device_sub_text_1_wp);
        ((TextView) findViewById(R.id.install_app_text))
                .setText(R.string.prepare_other_device_sub_text_3_wp);
    }

}
