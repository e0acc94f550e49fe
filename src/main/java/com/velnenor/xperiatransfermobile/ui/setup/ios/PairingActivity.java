/*
 * Drives the receiving side of cable pairing with an iOS device, from waiting for a cable through
 * trust to a paired screen, with a Wi-Fi fallback. The activity listens to the shared
 * IosSyncManager between onResume and onPause, and its state-changing callbacks end in
 * updateScreen. updateScreen reads the manager's flags and picks one of three layouts, the trust
 * dialog or the Wi-Fi paused screen. The private state field stops a layout from being re-inflated
 * when updateScreen repeats. Child screens (disclaimer, Wi-Fi pause, transfer) report back through
 * onActivityResult by request code.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.socket.UsbHostDetector;
import com.velnenor.xperiatransfermobile.ios.util.IntentDescriber;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IOSCommandCenterService;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.session.TransferResult;
import com.velnenor.xperiatransfermobile.ui.LaunchActivity;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.custom.gifview.GifView;
import com.velnenor.xperiatransfermobile.ui.dialog.BackupErrorDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.DialogBase;
import com.velnenor.xperiatransfermobile.ui.dialog.GooglePlayErrorDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.IosVersionDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.MessageDialog;
import com.velnenor.xperiatransfermobile.ui.legal.InitialDisclaimerActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.WifiPausedActivity;
import com.velnenor.xperiatransfermobile.util.AppHelper;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.XTConstants;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

public class PairingActivity extends TransitionActivity implements IosSyncManager.SyncListener {

    /**
     * Which pairing layout is currently inflated; NONE until updateScreen first picks one.
     */
    private enum PairingState {
        NONE,
        PREPAIRING,
        PAIRING,
        POSTPAIRING
    }

    private PairingState state;

    /**
     * Static so that isPaired can answer without an instance; true from a successful onCreate
     * until onDestroy.
     */
    private static boolean paired = false;

    /**
     * Created once by showTrustDialog and not cleared in this class, so the trust dialog is shown
     * at most once per instance.
     */
    IosVersionDialog pairingDialog;

    /**
     * The current error dialog; updateScreen dismisses and clears it once the manager is idle or
     * on Wi-Fi.
     */
    private DialogBase dialog;

    /**
     * While false, each onResume launches the disclaimer; it is set true when the disclaimer
     * returns OK.
     */
    private boolean disclaimerShown = false;

    /**
     * If the pause screen has been shown for a particular input.
     */
    private boolean wifiPausedShown = false;

    /**
     * Progress animation gif shown while waiting for connection.
     */
    private GifView animationView;

    private WifiManager wifiManager;

    private NotificationHandler notificationHandler;

    IosSyncManager iosSync;

    BroadcastReceiver usbReceiver = new UsbStateReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a sender-only device, shouldShowPairing(true) has already redirected to
        // LaunchActivity and finished, and none of this setup runs.
        if(shouldShowPairing(true)) {

            notificationHandler = NotificationHandler.getInstance(getApplicationContext());

            paired = true;
            TransferAnalytics.getInstance().startPendingReporting();

            state = PairingState.NONE;

            final String action = getIntent().getAction();
            TransferLogger.info("intent: " + action);

            startCommandCenter();

            iosSync = IosSyncManager.getInstance();

            updateScreen();
        }
        disclaimerShown = AppHelper.shouldShowOnboarding(this);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected int getStepNumber() {
        return 2;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        TransferLogger.info("intent = " + IntentDescriber.describeIntent(intent));
        super.onNewIntent(intent);
        final String action = intent.getAction();
        // A USB attach delivered to the existing instance restarts the command-center service
        // unless the device is sender-only.
        if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) && shouldShowPairing(false)) {
            startCommandCenter();
        }
    }

    /**
     * Pairing applies only to devices that are not sender-only. With redirectIfNeeded set, a
     * sender-only device is sent to LaunchActivity and this activity finishes; without it the
     * method only answers.
     */
    boolean shouldShowPairing(boolean redirectIfNeeded) {
        boolean shouldShowPairing = !DeviceManager.isSenderOnly();
        if(!shouldShowPairing && redirectIfNeeded) {
            startActivity(new Intent(this, LaunchActivity.class));
            finish();
        }
        return shouldShowPairing;
    }

    private void startCommandCenter() {
        if(shouldShowPairing(false)) {
            startService(new Intent(this, IOSCommandCenterService.class));
        }
    }

    public void showPrePairing() {
        refreshActionBar();
        // Inflating only on a state change keeps the animation and views from being rebuilt on
        // each updateScreen call, while the Wi-Fi link and the Next button below are refreshed
        // every time.
        if (state != PairingState.PREPAIRING)
        {
            TransferLogger.debug();
            setContentView(R.layout.activity_pairing);
            state = PairingState.PREPAIRING;

            animationView = (GifView) findViewById(R.id.usb_cable_pair_animation);
            animationView.stop();
            animationView.showPairingAnimation();
        }

        // While the helper is busy, an underlined continue-with-Wi-Fi link is offered; otherwise
        // it is removed.
        if(iosSync.isHelperBusy()) {
            Button continueWifi = (Button) findViewById(R.id.button_continue_wifi_link);
            continueWifi.setText((Html.fromHtml("<u>"
                            + getString(R.string.paired_continue_with_wifi) + "</u>")));
            findViewById(R.id.button_continue_wifi_link).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.button_continue_wifi_link).setVisibility(View.GONE);
        }

        setHelpAnchor(this, 7);
        // The Next button appears only when a USB host is available.
        if(UsbHostDetector.isAvailable(this)) {
            showNextButton();
        }
    }

    public void showPairing() {
        refreshActionBar();
        if (state != PairingState.PAIRING)
        {
            TransferLogger.debug();
            setContentView(R.layout.view_pairing_trust);
            setHelpAnchor(this, 7);
            state = PairingState.PAIRING;
        }
    }

    public void showPostPairing() {
        refreshActionBar();
        if (state != PairingState.POSTPAIRING)
        {
            TransferLogger.debug();
            setContentView(R.layout.view_pairing_paired);
            state = PairingState.POSTPAIRING;
        }
        String deviceName = iosSync.getDeviceName();
        // The subtitle keeps its layout text until the manager knows the device name.
        if (deviceName != null) {
            String subtitle = getString(R.string.pairing_success2_message, deviceName);
            TextView textView = (TextView) findViewById(R.id.subtitle);
            textView.setText(subtitle);
        }
    }
    
    /**
     * The order of checks decides the screen: helper ready, then sync started, then busy, then
     * device present, then nothing. For example, helper not ready, sync not started, not busy and
     * a device present gives the trust layout; helper ready and busy gives the paired layout;
     * helper ready and idle opens the Wi-Fi paused screen.
     */
    public void updateScreen() {
        TransferLogger.debug();
        AppPreferences.setTotalStepsCount(this, XTConstants.TOTAL_STEP_COUNT_IOS);
        if (iosSync.isHelperReady()) {
            if(iosSync.isBusy()) {
                showPostPairing();
            } else {
                showWifiPaused();
            }
        } else if (iosSync.isSyncStarted()) {
            showTrustDialog();
        } else if (iosSync.isBusy()) {
            showPostPairing();
        } else if (iosSync.hasDevice()) {
            showPairing();
        } else {
            showPrePairing();
        }
        // An error dialog is dropped once the manager is idle or on Wi-Fi; if it is no longer
        // showing, only the reference is cleared, otherwise it is dismissed first.
        if (dialog != null && (!iosSync.isBusy() || iosSync.isWifiDevice())) {
            if (dialog.getDialog() == null || !dialog.getDialog().isShowing()) {
                dialog = null;
            } else {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    private void showTrustDialog() {
        int sessionId = iosSync.getSessionId();
        if(pairingDialog == null) {
            pairingDialog = new IosVersionDialog();
            pairingDialog.build(this, sessionId, new CancelPairingClickListener(this));
            showDialogFragment(pairingDialog);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 77:
                // On return for request code 77, the Wi-Fi transfer starts only if Wi-Fi is now
                // enabled.
                if(wifiManager.isWifiEnabled()) {
                    startWifiTransfer();
                }
                break;
            case 9202:
                // Declining the disclaimer finishes pairing; accepting records it, so onResume
                // stops relaunching it.
                if (resultCode != android.app.Activity.RESULT_OK) {
                    finish();
                } else {
                    AppPreferences.markDisclaimerVerified(getApplicationContext());
                    disclaimerShown = true;
                }
                break;
            case 234:
                wifiPausedShown = false;
                boolean wifiResumed = false;
                // Only an OK result with "continue" set to true keeps the helper active; any other
                // outcome deactivates it before the screen is recomputed. The intent is read only
                // on OK.
                if(android.app.Activity.RESULT_OK == resultCode) {
                    wifiResumed = intent.getBooleanExtra("continue", false);
                    IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_PREPARE_STARTED_ON_RECEIVER);
                }
                if(!wifiResumed) {
                    iosSync.setHelperActive(false);
                }
                updateScreen();
                break;
            case 62565:
                // Only result code 71254 from TransferActivity finishes this screen; any other
                // result leaves pairing in place.
                boolean successfulTransferOrPause = resultCode == 71254;
                if(successfulTransferOrPause) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        TransferLogger.debug();
        paired = false;

        super.onDestroy();
        System.gc();

        try {
            unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
            // Never registered when onCreate redirected away before any resume.
        }
    }

    @Override
    protected void onResume() {
        TransferLogger.debug();
        super.onResume();

        // Watches USB attach and detach through usbReceiver, which onDestroy unregisters.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, intentFilter);

        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Next is enabled only when at least one USB device is attached right now; an empty device
        // list disables it.
        boolean deviceExists = usbManager.getDeviceList().size() > 0;
        setNextEnabled(deviceExists);

        if(!DeviceManager.isAllowedToExecute(getApplicationContext()))
        {
            dismissCurrentDialog();
            showWaitDialog(true);
        }

        // iosSync is set only by a non-redirected onCreate; the activity then subscribes to
        // manager callbacks and starts the command center again if no device is known yet.
        if (iosSync != null) {
            iosSync.addListener(this);
            if (!iosSync.hasDevice()) {
                startCommandCenter();
            }
        }

        if (!disclaimerShown) {
            showDisclaimer();
        }

        notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_BATTERY);

        updateScreen();
    }

    @Override
    public void onPause() {
        TransferLogger.debug();

        if (iosSync != null) {
            // Pairs with addListener in onResume, so callbacks stop arriving while the activity is
            // paused.
            iosSync.removeListener(this);
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_IOS);
        // Leaving pairing deactivates the Wi-Fi helper and clears the iOS notification.
        iosSync.setHelperActive(false);
        super.onBackPressed();
    }

    private void showNextButton() {
        Button next = (Button) findViewById(R.id.next_button);
        next.setVisibility(View.VISIBLE);
        next.setOnClickListener(new UsbPermissionClickListener(this));
        // With a busy helper, the text link gives way to the full Wi-Fi button next to Next.
        if (iosSync.isHelperBusy()) {
            findViewById(R.id.button_continue_wifi_link).setVisibility(View.GONE);
            findViewById(R.id.wifi_button).setVisibility(View.VISIBLE);
        }
    }

    private void showDisclaimer() {
        Intent intent = new Intent(this, InitialDisclaimerActivity.class);
        intent.putExtra("discselect", 1);
        startActivityForResult(intent, 9202);
    }

    private void showWifiPaused() {
        if(!wifiPausedShown) {
            wifiPausedShown = true;
            Intent i = new Intent(this, WifiPausedActivity.class);
            startActivityForResult(i, 234);
        }
    }

    public void onNextClick(View view) {
        // At 50% battery or more, TransferActivity opens under request code 62565, whose result
        // onActivityResult checks; below that, ConnectChargerActivity opens instead.
        boolean isEnough = isBatterySufficient();

        TransferAnalytics analytics = TransferAnalytics.getInstance();
        if (isEnough) {
            Intent intent = new Intent(this, TransferActivity.class);
            startActivityForResult(intent, 62565);
            analytics.trackEvent ("iOS: pairing",
                    "status", "ok");
            analytics.trackSenderInfo("gagtm-senderDeviceBuildId",
                    iosSync.getProductVersion());
            analytics.trackSenderInfo("gagtm-senderDeviceBuildModel",
                    iosSync.getModelName());

        } else {
            analytics.trackEvent("iOS: pairing",
                    "warning", "low battery shown");
            startActivity(new Intent(this, ConnectChargerActivity.class));
        }
    }

    public void continueWifi(View view) {
        // Falls back to the product version that onConnected saved in preferences.
        if(iosSync.getProductVersion() == null) {
            iosSync.setProductVersion(AppPreferences.getIosActiveProductVersion(this));
        }
        ((TransferApplication)getApplication()).enableWifi();
        // If Wi-Fi is still off on releases after P, a dialog offers the Wi-Fi settings instead of
        // starting; otherwise the transfer starts at once.
        if (!wifiManager.isWifiEnabled() && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            showDialogFragment(new GooglePlayErrorDialog().configureWithButtons(
                    PairingActivity.this,
                    R.string.app_name,
                    R.string.sender_receiver_connection_wifi_information_text_jb_or_later,
                    new WifiSettingsClickListener(PairingActivity.this), new DismissDialogListener(
                            PairingActivity.this)));

        } else {
            startWifiTransfer();
        }
    }

    private void startWifiTransfer() {
        // Marking the helper active lets updateScreen route through the helper-ready branch.
        iosSync.setHelperActive(true);
        IddReporter.setTransferMethod(IddEventKeys.TransferMethod.WIFI);
        IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_INIT_ON_RECEIVER);
        updateScreen();
    }

    @Override
    public void onConnected() {
        // Persists the product version so that continueWifi can restore it, then refreshes the
        // screen on the UI thread through PairingUpdateTask.
        AppPreferences.setIosActiveProductVersion(PairingActivity.this, iosSync.getProductVersion());
        IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_PREPARE_STARTED_ON_RECEIVER);
        runOnUiThread(new PairingUpdateTask(PairingActivity.this));
    }

    @Override
    public void onResult(IosSyncManager.SyncResult result) {
        switch (result) {
            case ERROR_PASSWORD_PROTECTED:
                showPasswordError();
                break;
            case ERROR_PAIRING_FAILURE:
                showTransferError();
                break;
            default:
                break;
        }
        // Every result except password protected is tracked as a pairing failure, including
        // results that the switch ignores.
        if(result != IosSyncManager.SyncResult.ERROR_PASSWORD_PROTECTED) {
            TransferAnalytics.getInstance().trackEvent("iOS: pairing",
                    "status", "failed");
        }
    }

    @Override
    public void onProgress(double progress) {
        // Not used here.
    }

    @Override
    public void onBytesTransferred(long numberOfBytes) {
        // Not used here.
    }

    @Override
    public void onBackupStarted(TransferResult transferResult) {
        // Not used here.
    }

    @Override
    public void onSyncResult(TransferResult transferResult) {
        // Not used here.
    }

    @Override
    public void onFailed(TransferResult transferResult) {
        // Not used here.
    }

    @Override
    public void onBackupFinished(TransferResult transferResult) {
        // Not used here.
    }

    @Override
    public void onWifiDisconnected() {
        // Not used here.
    }

    @Override
    public void onSyncStateChanged(int oldState, int newState) {
        TransferLogger.debug("oldState = [" + oldState + "], newState = [" + newState + "]");
        // Screen changes are posted to the UI thread because this callback may arrive on another
        // thread.
        runOnUiThread(new PairingStatusTask(this, newState));
    }

    @Override
    public void onDeviceBusy() {
        // Not used here.
    }

    @Override
    public void onSessionStarted() {
        updateScreen();
    }

    @Override
    public void onComplete(TransferResult transferResult) {
        updateScreen();
    }
    
    private boolean isBatterySufficient() {
        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Multiplying by 100.0F first keeps the arithmetic in float: level 45 of scale 100 gives
        // 45.0 and fails the check; level 150 of scale 200 gives 75.0 and passes.
        float battery = 100.0F * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return battery >= 50.0F;
    }

    private void showPasswordError() {
        TransferLogger.debug();
        String title = getString(R.string.password_error_alert_title, iosSync.getHardwareModel());
        String message = getString(R.string.password_error_alert_body, iosSync.getHardwareModel());
        // Kept in dialog so that updateScreen can dismiss it later.
        dialog = new MessageDialog().buildMessageDialog(this, title, message,
                        new PairingConfirmClickListener(this));
        showDialog(dialog, "password_error", true);
    }

    private void showTransferError() {
        TransferLogger.info();
        // Also kept in dialog, so updateScreen clears it on the same terms as the password error.
        dialog = new BackupErrorDialog().buildBackupErrorDialog(this, android.R.string.ok,
                new NoOpClickListener(this), 0, null);
        showDialog(dialog, "transfer_error", true);
    }

    public static boolean isPaired() {
        return paired;
    }

    /**
     * Does nothing when the current layout has no Next button.
     */
    private void setNextEnabled(boolean isEnabled) {
        Button next = (Button) this.findViewById(R.id.next_button);

        if(next != null) {
            next.setEnabled(isEnabled);
        }
    }

}
