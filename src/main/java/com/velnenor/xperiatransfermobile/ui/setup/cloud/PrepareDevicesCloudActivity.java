/*
 * Prepare-devices screen for the cloud download flow that keeps retrying a cloud login until the
 * stored content reports an expiration, which enables the footer button. A login shows a progress
 * dialog and requests a token. The response and metadata callbacks either enable the button or
 * clear loginPending and call scheduleRetry, which posts startCloudLogin 30 seconds later.
 * loginPending allows at most one pending attempt, and onPause cancels the posted retry. The
 * button sets the cloud download transfer type and opens download selection.
 */
package com.velnenor.xperiatransfermobile.ui.setup.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.cloud.TokenManager;
import com.velnenor.xperiatransfermobile.ui.custom.TitleAndHelpIcon;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog;
import com.velnenor.xperiatransfermobile.ui.receiver.cloud.SelectDownloadActivity;
import com.velnenor.xperiatransfermobile.ui.setup.PrepareDevicesActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.XTConstants;

/**
 * PrepareDevicesActivity for cloud.
 * 
 */
public class PrepareDevicesCloudActivity extends PrepareDevicesActivity {

    private Handler handler = new Handler();

    private Runnable retryRunnable = new CloudLoginRetryRunnable(this);

    /**
     * True while a login is running or posted; package-visible so the callbacks can clear it
     * before rescheduling.
     */
    boolean loginPending;

    /* the first resume only schedules a delayed login */
    private boolean firstResume = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume the flag starts false, so scheduleRetry posts a login 30 seconds
        // out. Later resumes log in at once unless an attempt is already pending.
        if (!firstResume && !loginPending) {
            loginPending = true;
            startCloudLogin();
        } else {
            scheduleRetry();
        }
        firstResume = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared together with the posted runnable so the next onResume starts a fresh login.
        loginPending = false;
        handler.removeCallbacks(retryRunnable);
    }

    /**
     * Post retry if not already pending.
     */
    final void scheduleRetry() {
        if (loginPending) {
            return;
        }

        loginPending = true;
        handler.postDelayed(retryRunnable, 30000L);
    }

    @Override
    public void onButtonClick(View view) {
        openDownloadSelection();
        finish();
    }

    private void openDownloadSelection() {
        AppPreferences.setTransferType(this, XTConstants.TRANSFER_TYPE_XTCLOUD_DOWNLOAD);
        Intent intent = new Intent(this, SelectDownloadActivity.class);
        intent.putExtra("isSender", false);
        startActivity(intent);
    }

    private void setupViews() {
        TitleAndHelpIcon title = (TitleAndHelpIcon) findViewById(R.id.title_prepare_device);
        title.setTitle(R.string.prepare_other_device_upload_from_old_device);

        // Disabled until the expiration metadata arrives.
        findViewById(R.id.footer_button).setEnabled(false);
        Button button = (Button) findViewById(R.id.footer_button);
        button.setText(R.string.next_button);
    }

    final void startCloudLogin() {
        showDialogFragment(new ProgressDialog().configure(this,
                new FinishOnCancelListener(this)));

        TokenManager tokenManager = TokenManager.getInstance(this);
        tokenManager.requestToken(AppPreferences.getAccountName(this),
                new CloudLoginResponseListener(this));
    }
}
