/*
 * Drives the sender's content selection for a cloud upload. onCreate creates a
 * CloudExtractionController and registers this activity as its listener and cloud callback.
 * Extraction starts on the first resume that has no permission request pending. Its result arrives
 * through onStateChanged, and ExtractionDoneTask fills the list on the UI thread.
 * onContinueTransfer hands control to SelectUploadConnectionListener through ConnectionMonitor,
 * and releaseResources unregisters that listener along with the transfer callback. Both back and
 * destroy cancel extraction.
 */
package com.velnenor.xperiatransfermobile.ui.sender.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.cloud.CloudSettingsReset;
import com.velnenor.xperiatransfermobile.content.cloud.CloudStatusListener;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.content.sender.extraction.cloud.CloudExtractionController;
import com.velnenor.xperiatransfermobile.ui.receiver.CloudTransferInProgressActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ContentListActivity;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;

/**
 * Activity for selecting content for Cloud transfer on Sender.
 */
public class SelectUploadActivity extends ContentListActivity implements CloudStatusListener,
        ContentController.ContentRestoreListener {

    /**
     * Set before the start call and never cleared, so one instance of this activity starts
     * extraction at most once, however often it resumes.
     */
    private boolean extractionStarted;

    CloudExtractionController extractor;

    /**
     * Created while the fields are initialized, so it exists before onCreate runs. It is added to
     * ConnectionMonitor in onContinueTransfer and removed in releaseResources.
     */
    protected ConnectivityListener connectionListener = new SelectUploadConnectionListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showWifiSwitch();
        setStep(R.string.cloud_preparing_for_upload);
        extractor = new CloudExtractionController();
        extractor.setListener(this);
        extractor.setCloudCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If a permission request is pending, extractionStarted stays false and the start waits
        // for a later onResume.
        if (!extractionStarted && !isPermissionRequestPending()) {
            extractionStarted = true;
            extractor.startExtraction((Context) this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        extractor.setListener(null);
        releaseResources();
        extractor.cancelExtraction(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the base back handling, extraction is cancelled, temporary files are cleaned up
        // and the cloud session state is cleared, so leaving here does not keep a half-prepared
        // upload around.
        extractor.cancelExtraction(this);
        TempDirCleaner.getInstance().cleanup(getApplicationContext());
        CloudSettingsReset.clearSessionState(this);
    }

    @Override
    public void onStateChanged(TransferStatus status, Object data) {
        // Only EXTRACTION_DONE is handled; every other status is ignored. The data goes to
        // ExtractionDoneTask unchanged and must be a List, because that task casts it.
        switch (status) {
            case EXTRACTION_DONE:
                runOnUiThread(new ExtractionDoneTask(this, data));
                break;
            default:
                break;
        }
    }

    @Override
    public void onFinished() {
        extractor.stopExtraction(this);
    }

    /**
     * Writes the text straight into the title view. It is called from onCreate with the preparing
     * step and from ExtractionDoneTask with the content list title.
     */
    @Override
    protected void setStep(int stepResId) {
        ((TextView) findViewById(R.id.transition_title)).setText(stepResId);
    }

    @Override
    protected int getTitleTextColor() {
        return getResources().getColor(R.color.sender_main_color);
    }

    @Override
    protected void initSpaceAndSize() {
        super.initSpaceAndSize();
        // The space indicator is hidden and disabled.
        spaceAndSize.setVisibility(View.GONE);
        spaceAndSize.setEnabled(false);
    }

    @Override
    protected void showWifiSwitch() {
        super.showWifiSwitch();
        ((TextView) findViewById(R.id.wifi_setting_title)).
                setText(R.string.cloud_content_list_upload_with_wifi);
    }

    @Override
    protected void onContinueTransfer() {
        // This only registers the listener. The move to the next screen happens when the monitor
        // reports a result to SelectUploadConnectionListener.
        ConnectionMonitor connectionMonitor = ConnectionMonitor.getInstance(
                getApplicationContext());
        connectionMonitor.addListener(connectionListener);
    }

    /**
     * Unlike the parent version, this opens CloudTransferInProgressActivity with RESUME_TRANSFER
     * set and finishes this screen. Monitor listeners are released even when the activity is
     * already finishing.
     */
    protected void openSelectActivity(boolean isSender) {
        releaseResources();
        if (!isFinishing()) {
            Intent screenIntent = new Intent(this, CloudTransferInProgressActivity.class);
            screenIntent.putExtra("isSender", isSender);
            screenIntent.putExtra("RESUME_TRANSFER", true);
            startActivity(screenIntent);
            finish();
        }
    }

    @Override
    protected void setTransferEnabled(boolean enabled) {
        // Does nothing for the cloud upload flow
    }

    @Override
    protected void releaseResources() {
        // Removes in one call both the transfer callback, which ExtractionDoneTask may have added,
        // and the connectivity listener.
        ConnectionMonitor.getInstance(getApplicationContext())
                .removeListeners(transferCallback, connectionListener);
    }

    @Override
    protected void trackTransferMethod() {
        // The sender build id and model are recorded before the base class does its own tracking.
        TransferAnalytics.getInstance().trackSenderInfo(
                "gagtm-senderDeviceBuildId", Build.ID);
        TransferAnalytics.getInstance().trackSenderInfo(
                "gagtm-senderDeviceBuildModel", Build.MODEL);
        super.trackTransferMethod();
    }
}
