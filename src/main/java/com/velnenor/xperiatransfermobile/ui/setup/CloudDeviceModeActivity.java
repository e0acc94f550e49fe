/*
 * First cloud setup screen, where the user picks send or receive. onStart disables both options
 * and registers a status listener. A click registers a ConnectionRetryHandler keyed by the
 * option's parent id, and handleOptionClick acts on that id: it runs a content check (token
 * request through CloudLoginCallback) or acts on the known state. updateContentState shows the
 * delete button when content exists, resumes an upload or download in progress, then carries out
 * any pending send or receive click. The pending flags carry a click across the asynchronous
 * check.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.communication.cloud.TokenManager;
import com.velnenor.xperiatransfermobile.ui.custom.OptionView;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;

public class CloudDeviceModeActivity extends CloudConnectionActivity implements View.OnClickListener {
    /**
     * Time in milliseconds of the last accepted click. isRapidClick compares against it and
     * updates it only when a click is accepted.
     */
    private long lastClickTime = 0;

    private OptionView sendOption = null;

    private OptionView receiveOption = null;

    private boolean receivePending;

    private boolean sendPending;

    /**
     * A separate ConnectionStateHandler from deviceModeListener. onStart adds it only when no
     * dialog is showing.
     */
    private ConnectivityListener statusListener = new ConnectionStateHandler(this);

    ConnectivityListener deviceModeListener = new ConnectionStateHandler(this);

    ConnectivityListener networkListener = new ConnectionWatchHandler(this);

    DialogInterface.OnClickListener connectListener = new DisconnectDialogListener(this);

    private ConnectionResult connectionResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Temporary and internal files are cleared only when no cloud upload or download is marked
        // in progress, so a transfer that can be resumed keeps its files.
        if (!AppPreferences.isXtcloudUploadInProgress(this)
                && !AppPreferences.isXtcloudDownloadInProgress(this)) {
            StorageFileUtils.clearExternalTemp();
            StorageFileUtils.clearInternalFiles(getApplicationContext());
        }
        setContentView(R.layout.activity_cloud_device_mode);

        sendOption = (OptionView) findViewById(R.id.cloud_device_mode_send);
        sendOption.setOnClickListener(this);

        receiveOption = (OptionView) findViewById(R.id.cloud_device_mode_receive);
        receiveOption.setOnClickListener(this);

        setHelpAnchor(this, 2);
        View.OnClickListener cloudDeleteMenuWrapper = new DeviceModeClickListener(this);
        findViewById(R.id.delete_button).setOnClickListener(cloudDeleteMenuWrapper);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((TransferApplication) getApplication()).releaseServices();
        // Both options go back to disabled on every start.
        setOptionsEnabled(false);
        if (getCurrentDialog() == null) {
            ConnectionMonitor.getInstance(getApplicationContext()).addListener(this.statusListener);
        }
    }

    @Override
    public void onClick(View view) {
        // The id is read from the clicked view's parent, not from the view, and the parent must be
        // a LinearLayout or the cast throws. Every click adds a new listener to the monitor.
        int viewId = ((LinearLayout) view.getParent()).getId();
        ConnectionMonitor.getInstance(getApplicationContext()).addListener(createOptionListener(viewId));
    }

    private ConnectivityListener createOptionListener(int viewId) {
        return new ConnectionRetryHandler(this, viewId);
    }

    /**
     * Not the parent's setTransferMode, which stores the transfer type. This only toggles the two
     * option views.
     */
    final void setOptionsEnabled(boolean isEnabled) {
        // Receive is enabled only when send is and DeviceManager.shouldDisableXTM() is false. For
        // example, setOptionsEnabled(true) with that check true enables only send.
        boolean isReceiverEnabled = isEnabled && !DeviceManager.shouldDisableXTM();
        sendOption.setEnabled(isEnabled);
        sendOption.setClickable(isEnabled);
        receiveOption.setEnabled(isReceiverEnabled);
        receiveOption.setClickable(isReceiverEnabled);
    }

    @Override
    protected int getStepNumber() {
        return 1;
    }

    void handleOptionClick(int viewId) {
        // A repeated click within a second is dropped before any state changes.
        if (isRapidClick()) {
            return;
        }
        switch (viewId) {
            case R.id.cloud_device_mode_receive:
                // Receive always runs a new content check, even when a state is already known.
                this.receivePending = true;
                checkCloudContent();
                break;
            case R.id.cloud_device_mode_send:
                // There are three cases. No check yet: send becomes pending and a check runs.
                // Content exists and no upload is in progress: the delete dialog is offered.
                // Otherwise, with no content or an upload to resume, the upload selection opens.
                if (this.contentState == ContentCheckState.NOT_CHECKED) {
                    this.sendPending = true;
                    checkCloudContent();
                } else if (this.contentState == ContentCheckState.CONTENT_EXISTS
                        && !AppPreferences.isXtcloudUploadInProgress(
                        this)) {
                    showDeleteUploadedDialog(true);
                } else {
                    openSelectActivity(true);
                }
                break;
        }
    }

    void updateConnectionState(ConnectionResult result) {
        connectionResult = result;
    }

    void showRetryDialog(boolean isAction) {
        showDeleteUploadedDialog(isAction);
    }

    final boolean isRapidClick() {
        long currentTime = System.currentTimeMillis();
        // Math.abs also counts a clock that moved backwards as elapsed time. Example: last 10000,
        // now 10600 gives 600, so it returns true and keeps 10000. Now 11200 gives 1200, so it
        // stores 11200 and returns false.
        long dClickTime = Math.abs(currentTime - this.lastClickTime);
        if (dClickTime < 1000L) {
            return true;
        }
        this.lastClickTime = currentTime;
        return false;
    }

    final DialogInterface.OnClickListener createContinueListener() {
        return new RetryConnectionListener2(this);
    }

    final DialogInterface.OnClickListener createCancelListener() {
        return new DisconnectDialogListener(this);
    }

    @Override
    protected void checkCloudContent() {
        // The progress dialog is shown first, then the token for the stored account name is
        // requested.
        super.checkCloudContent();
        TokenManager manager = TokenManager.getInstance(this);
        manager.requestToken(AppPreferences.getAccountName(this),
                new CloudLoginCallback(this));
    }


    @Override
    protected void updateContentState(String result) {
        super.updateContentState(result);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        int visibility = this.hasContent ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.delete_button).setVisibility(visibility);
        // An upload in progress is resumed ahead of a download in progress. Both checks run before
        // the pending flags are handled.
        if (AppPreferences.isXtcloudUploadInProgress(this)) {
            loadExistingContent(true);
        } else {
            if (AppPreferences.isXtcloudDownloadInProgress(this)) {
                loadExistingContent(false);
            }
        }
        // Each flag is cleared before acting, so a later result does not repeat the same click.
        if (this.sendPending) {
            this.sendPending = false;
            if (this.contentState == ContentCheckState.CONTENT_EXISTS && !AppPreferences
                    .isXtcloudUploadInProgress(this)) {
                showDeleteUploadedDialog(true);
            } else {
                openSelectActivity(true);
            }
        }
        if (this.receivePending) {
            this.receivePending = false;
            // Receive opens the download selection when content exists; otherwise it opens prepare
            // devices, with hasContent false.
            if (this.hasContent) {
                openSelectActivity(false);
            } else {
                openPrepareDevicesScreen();
            }
        }
    }

    /**
     * Unlike the parent's deleteExistingContent, it opens the selection screen without deleting
     * anything.
     */
    private void loadExistingContent(final boolean isSender) {
        openSelectActivity(isSender);
    }


}
