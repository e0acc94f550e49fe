/*
 * Welcome screen where the user picks the kind of source device. The button layout is built once
 * in onCreate. Mount and power receivers are registered only between onStart and onStop. Each
 * resume either reopens the iOS pairing and transfer screens or forces a storage check; a change
 * in DeviceController's status toggles the buttons and may show a matching dialog. A source click
 * is debounced, then saved as transfer type and step count before the next screen opens, unless a
 * traffic-cost or wait dialog is shown first.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.util.DeviceController;
import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import com.velnenor.xperiatransfermobile.util.CustomizationManager;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.GoogleSignInHelper;
import com.velnenor.xperiatransfermobile.content.ContentCache;
import com.velnenor.xperiatransfermobile.content.cloud.CloudSettingsReset;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IOSBackgroundService;
import com.velnenor.xperiatransfermobile.receivers.MediaMountedReceiver;
import com.velnenor.xperiatransfermobile.receivers.PowerConnectionReceiver;
import com.velnenor.xperiatransfermobile.ui.DebugMenuActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.BatteryLowDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.DialogBase;
import com.velnenor.xperiatransfermobile.ui.dialog.EncryptionDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.NoSdCardDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.TrafficCostDialog;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IOSSelectSourceActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ios.PairingActivity;
import com.velnenor.xperiatransfermobile.util.AppConfig;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.XTConstants;

import java.util.concurrent.TimeUnit;

/**
 * Lets the user select the kind of device to transfer content from.
 */
public class WelcomeActivity extends TransitionActivity implements MediaMountedReceiver.MountListener,
        PowerConnectionReceiver.PowerStateListener {

    /** Whether an instance has been created and not yet destroyed. */
    private static boolean sActive;

    /**
     * Time of the last accepted source click, in milliseconds derived from System.nanoTime. Clicks
     * within 500 ms of it are dropped.
     */
    private long lastSourceClickTime = 0;

    /**
     * Both receivers are started in onStart and released in onStop, so mount and power callbacks
     * arrive only while the screen is visible.
     */
    private PowerConnectionReceiver mPowerReceiver = new PowerConnectionReceiver();
    private MediaMountedReceiver mMediaReceiver = new MediaMountedReceiver();
    /**
     * Last status seen by updateStorageStatus. Unless the check is forced, the UI is updated only
     * when a new status differs from this one.
     */
    private DeviceController.DeviceControllerErrorCode mStorageStatus = DeviceController.DeviceControllerErrorCode.STATUS_OK;
    /** Subtitle text as set up in onCreate, shown again when the storage status is OK. */
    private CharSequence mSubtitleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // When the target SDK check for O passes, the window may lay out beyond the screen limits.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance().onActivityStart(this);
        }

        if (DeviceManager.shouldDisableXTM()) {
            hideActionBar();
        }
        cancelNotifications();
        setupSourceButtons();
        // Read after setupSourceButtons, so if the not-supported layout replaced the subtitle,
        // that replacement is what gets saved and later restored on STATUS_OK.
        mSubtitleText = ((TextView) findViewById(R.id.welcome_screen_subtitle)).getText();
        // Stays true until onDestroy and is read through hasLiveInstance.
        sActive = true;
        ContentCache.INSTANCE.clearAll();
    }

    @Override
    public void onStart() {
        super.onStart();
        mMediaReceiver.addListener(getApplicationContext(), this);
        mPowerReceiver.startListening(getApplicationContext(), this);

        // Content permissions are requested only when the target SDK check for O_MR1 passes, they
        // are not yet granted, and the app is not disabled on this device.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O_MR1) &&
                !PermissionUtil.isContentPermissionGranted(getApplicationContext()) &&
                !DeviceManager.shouldDisableXTM()) {
            requestMissingPermissions(PermissionUtil.getContentPermissions(), PermissionUtil.getContentPermissionRequestCode());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the iOS background service is running, TransferActivity is opened on top of
        // PairingActivity and the storage check is skipped. Otherwise the check is forced, so its
        // dialog reappears on every resume.
        Intent[] serviceIntents = getIosServiceIntents();
        if (serviceIntents != null) {
            startActivities(serviceIntents);
        } else {
            updateStorageStatus(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors the registrations in onStart so the receivers do not outlive the visible screen.
        mPowerReceiver.stopListening(this);
        mMediaReceiver.removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sActive = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 9202, any result other than RESULT_OK closes this screen. RESULT_OK
        // records the disclaimer as verified.
        if (requestCode == 9202) {
            if (resultCode != RESULT_OK) {
                finish();
            } else {
                AppPreferences.markDisclaimerVerified(getApplicationContext());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_debug:
                startActivity(new Intent(this, DebugMenuActivity.class));
                break;
            case R.id.action_logout:
                // The logout item hides itself. Then the stored cloud account settings are reset
                // and the sign-in client signs out.
                item.setVisible(false);
                CloudSettingsReset.resetAccount(getApplicationContext());
                GoogleSignInHelper.getSignInClient(this).signOut();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The debug entry appears only on a developer variant that is also allowed to execute.
        boolean isDebug = DeviceManager.isDeveloperVariant()
                && DeviceManager.isAllowedToExecute(getApplicationContext());

        MenuItem debugItem = menu.findItem(R.id.action_debug);
        if (null != debugItem) {
            debugItem.setVisible(isDebug);
        }

        MenuItem logoutItem = menu.findItem(R.id.action_logout);
        if (null != logoutItem) {
            // This method only ever makes the logout item visible, and only when a stored token
            // exists and is valid. Hiding happens when logout is selected.
            AccessToken accessToken = AppPreferences.loadAccessToken(getApplicationContext());
            if (accessToken != null && accessToken.isValid()) {
                logoutItem.setVisible(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clears the SD card backup and promo notifications each time the screen is created.
     */
    private void cancelNotifications() {
        NotificationHandler notificationHandler = NotificationHandler.getInstance(getApplicationContext());
        notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_SD_CARD_BACKUP_PRESENT);
        notificationHandler.cancelNotification(NotificationHandler.NotificationType.TYPE_XTM_PROMO);
    }

    @Override
    protected void onCameraGranted() {
        if (DeviceManager.isDebuggable(this)) {
            String flavor = "release";
            if ("thour".equals(flavor)) {
                AppPreferences.setOverrideLogToFile(getApplicationContext(), true);
            }
        }
    }

    /**
     * Listener used when the user clicks on an icon for transfer of content.
     *
     * @param v The clicked source button.
     */
    public void onSourceSelected(final View v) {
        final int MILLISECOND_WAIT_TIME = 500;

        // nanoTime is converted to milliseconds to get a monotonic gap. For example, a click 300
        // ms after the last accepted one gives 300 < 500 and is ignored.
        final long now = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        if (now - lastSourceClickTime < MILLISECOND_WAIT_TIME) {
            return;
        }

        // Stored before any dialog or navigation, so a click that only shows a dialog still starts
        // a new 500 ms window.
        lastSourceClickTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        Class<?> activityClass;
        int type;

        boolean isReady = DeviceManager.isAllowedToExecute(getApplicationContext());
        // Five steps by default. The Android branch adds one, giving 6, while iOS and Windows keep
        // 5.
        int totalStepsCnt = 5;
        switch (v.getId()) {
            case R.id.ios_button:
                activityClass = IOSSelectSourceActivity.class;
                type = XTConstants.TRANSFER_TYPE_IOS;
                break;
            case R.id.windows_button:
                activityClass = CloudInstructionActivity.class;
                type = XTConstants.TRANSFER_TYPE_WINDOWS;
                // The cloud transfer method is saved as soon as this button is chosen, even if a
                // dialog below then stops navigation.
                AppPreferences.setTransferMethod(this, XTConstants.TRANSFER_METHOD_XTCLOUD);
                break;
            // Any other button id is handled as an Android source.
            default:
                totalStepsCnt++;
                type = XTConstants.TRANSFER_TYPE_ANDROID;
                activityClass = TransferMethodActivity.class;
                break;
        }
        // Three outcomes. Under the store customization, a traffic-cost dialog is shown with a
        // listener that carries the clicked view. On a device not allowed to execute, any current
        // dialog is replaced by the wait dialog. Only the final branch saves type and step count
        // and starts the next screen.
        if (CustomizationManager.shouldUseBaiduStore(this)) {
            showDialog(new SourceSelectedClickListener(this, v));
        } else if (!isReady) {
            final boolean disclaimerAccepted = false;
            dismissCurrentDialog();
            showWaitDialog(disclaimerAccepted);
        } else {
            AppPreferences.setTransferType(this, type);
            AppPreferences.setTotalStepsCount(this, totalStepsCnt);
            startActivity(new Intent(this, activityClass));
        }
    }

    /**
     * Listener used when the user clicks on the "Not listed" button in the activity.
     *
     * @param v The clicked button.
     */
    public void onNotListed(View v) {
        // Same store customization gate as onSourceSelected: the traffic-cost dialog comes first,
        // otherwise the unsupported-devices screen opens directly.
        if (CustomizationManager.shouldUseBaiduStore(this)) {
            showDialog(new NotListedClickListener(this, v));
        } else {
            startActivity(new Intent(this, UnsupportedDevicesActivity.class));
        }
    }

    /**
     * @return <code>true</code> if an instance has been created and not yet destroyed,
     * otherwise <code>false</code>.
     */
    public static boolean hasLiveInstance() {
        return sActive;
    }

    /**
     * Mount and power events never force the check, so they change the UI only when the storage
     * status actually differs.
     */
    @Override
    public void onMediaMounted() {
        updateStorageStatus(false);
    }

    @Override
    public void onPowerStateChanged(boolean isCharging, boolean hasEnoughCharge) {
        // Both arguments are ignored. The status is recomputed from DeviceController instead.
        updateStorageStatus(false);
    }

    /**
     * Order matters. The AppConfig flags set base visibility, the sender-only and then
     * not-supported layouts override it, and the Windows button is hidden last under the store
     * customization.
     */
    private void setupSourceButtons() {
        setButtonVisibilities();

        if (DeviceManager.isSenderOnly()) {
            showSenderOnlyLayout();
        }

        if (DeviceManager.shouldDisableXTM()) {
            showNotSupportedLayout();
        }

        hideWindowsButtonIfNeeded();
    }

    /**
     * Shows the traffic cost dialog.
     *
     * @param listener The listener for the dialog.
     */
    public void showDialog(DialogInterface.OnClickListener listener) {
        DialogBase dialog = new TrafficCostDialog().buildTrafficCostDialog(this, listener);
        showDialogFragment(dialog);
    }

    private void showSenderOnlyLayout() {
        findViewById(R.id.main_buttons).setVisibility(View.GONE);
        findViewById(R.id.button_sender_only).setVisibility(View.VISIBLE);
        findViewById(R.id.welcome_screen_other_device).setVisibility(View.GONE);
    }

    /**
     * Hides all three button groups, so the replaced subtitle is the only guidance left on screen.
     */
    private void showNotSupportedLayout() {
        ((TextView) findViewById(R.id.welcome_screen_subtitle))
                .setText(R.string.content_subtitle_not_supported_by_device);
        findViewById(R.id.main_buttons).setVisibility(View.GONE);
        findViewById(R.id.button_sender_only).setVisibility(View.GONE);
        findViewById(R.id.welcome_screen_other_device).setVisibility(View.GONE);
    }

    private void hideWindowsButtonIfNeeded() {
        if (CustomizationManager.shouldUseBaiduStore(this)) {
            findViewById(R.id.windows_button).setVisibility(View.GONE);
        }
    }

    /**
     * Returns null on sender-only devices, below KitKat, or when IOSBackgroundService is not among
     * the running services. Otherwise it returns the two screens onResume reopens.
     */
    private Intent[] getIosServiceIntents() {
        if (DeviceManager.isSenderOnly() || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return null;
        }
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (IOSBackgroundService.class.getName().equals(service.service.getClassName())) {
                return new Intent[] {
                        new Intent(this, PairingActivity.class),
                        new Intent(this, TransferActivity.class) };
            }
        }
        return null;
    }

    /**
     * Each source button follows its AppConfig flag. GONE removes the button from the layout
     * rather than leaving a blank space.
     */
    private void setButtonVisibilities() {
        findViewById(R.id.android_button)
                .setVisibility(AppConfig.FLAG_ANDROID ? View.VISIBLE : View.GONE);

        findViewById(R.id.ios_button)
                .setVisibility(AppConfig.FLAG_IOS ? View.VISIBLE : View.GONE);

        findViewById(R.id.windows_button)
                .setVisibility(AppConfig.FLAG_WINDOWS ? View.VISIBLE : View.GONE);

        findViewById(R.id.not_listed_button)
                .setVisibility(AppConfig.FLAG_NOT_LISTED ? View.VISIBLE : View.GONE);
    }

    private void updateStorageStatus(boolean force) {
        DeviceController.DeviceControllerErrorCode storageStatus = DeviceController.isExtractionPossible(this);
        TextView subtitle = (TextView) findViewById(R.id.welcome_screen_subtitle);

        // Acts only on a change or when forced. For example, a mount event reporting STATUS_OK
        // right after a STATUS_OK resume does nothing, while onResume always redoes the work.
        if (mStorageStatus != storageStatus || force) {
            DialogBase dialog = null;
            // NO_SD_CARD, SD_CARD_ENCRYPTED_KITKAT and LOW_BATTERY disable the buttons and pick a
            // dialog, and LOW_BATTERY also changes the subtitle. STATUS_OK re-enables the buttons
            // and restores the saved subtitle without a dialog. Any other status leaves the
            // buttons and subtitle unchanged.
            switch (storageStatus) {
                case NO_SD_CARD:
                    dialog = new NoSdCardDialog().configure(this);
                    setButtonsEnabled(false);
                    break;

                case SD_CARD_ENCRYPTED_KITKAT:
                    dialog = new EncryptionDialog().configure(this);
                    setButtonsEnabled(false);
                    break;

                case LOW_BATTERY:
                    dialog = new BatteryLowDialog().configure(this);
                    setButtonsEnabled(false);
                    subtitle.setText(R.string.charge_before_continue);
                    break;

                case STATUS_OK:
                    setButtonsEnabled(true);
                    subtitle.setText(mSubtitleText);
                    break;
            }
            // Recorded even when no dialog is chosen, so an unforced repeat of the same status is
            // skipped next time.
            mStorageStatus = storageStatus;

            if (dialog != null) {
                showDialogFragment(dialog);
            }
        }
    }

    /**
     * Covers all five source buttons, including any set to GONE by the layout methods.
     */
    private void setButtonsEnabled(boolean enabled) {
        findViewById(R.id.android_button).setEnabled(enabled);
        findViewById(R.id.windows_button).setEnabled(enabled);
        findViewById(R.id.not_listed_button).setEnabled(enabled);
        findViewById(R.id.button_sender_only).setEnabled(enabled);
        findViewById(R.id.ios_button).setEnabled(enabled);
    }
}
