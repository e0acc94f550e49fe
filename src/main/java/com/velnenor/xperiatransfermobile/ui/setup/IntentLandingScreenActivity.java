/*
 * Confirms which kind of old device started the flow, stores the matching transfer type and step
 * count, and lets the user continue only once the device is ready. onCreate turns the launching
 * extra into a type for setupDeviceType. Each onResume checks storage permission, then camera
 * permission on newer targets, then calls checkStorageStatus, which either shows a blocking dialog
 * and disables both buttons or enables them. onNext later reads back the transfer type stored by
 * setupDeviceType to pick the iOS or Android path, so setupDeviceType must run first.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.util.DeviceController;
import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.BatteryLowDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.EncryptionDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.NoSdCardDialog;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IOSSelectSourceActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.XTConstants;

public class IntentLandingScreenActivity extends TransitionActivity {

    /**
     * Picks the next screen from the stored transfer type: the iOS source selection screen when it
     * reports iPhone, otherwise the transfer method screen.
     */
    public void onNext(View view) {
        Intent intent = AppPreferences.isTransferTypeIphone(this)
            ? new Intent(this, IOSSelectSourceActivity.class)
            : new Intent(this, TransferMethodActivity.class);
        startActivity(intent);
    }

    public void onWrongDevice(View view) {
        startActivity(new Intent(this, WelcomeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intent_landing_sceen);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        // The value stays -2 only when there is no launching intent; a missing extra gives -1.
        // setupDeviceType treats both like any value other than 3, which means Android.
        int type = -2;
        Intent intent = getIntent();
        if (intent != null) {
            type = intent.getIntExtra("com.velnenor.xperiatransfermobile.intent.extra.OLD_DEVICE", -1);
        }
        setupDeviceType(type);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so readiness is checked again after the user returns from
        // settings or another screen.
        if (PermissionUtil.isExternalStoragePermissionGranted(this)) {
            onStorageGranted();
        } else {
            requestStoragePermissions();
        }
    }

    @Override
    protected void onStorageGranted() {
        // Camera permission is only required when isTargetSdkOrHigher(O_MR1) holds; otherwise
        // storage permission alone leads to the status check. onCameraGranted completes the same
        // chain.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O_MR1) && !PermissionUtil.isCameraPermissionGranted(this)) {
            requestCameraPermissions();
        } else {
            checkStorageStatus();
        }
    }

    @Override
    protected void onCameraGranted() {
        checkStorageStatus();
    }

    /**
     * Only type 3 selects iOS; for example, -1 or 0 select Android. Both branches store a transfer
     * type and a total step count, which onNext and later screens read back.
     */
    protected void setupDeviceType(int type) {
        int deviceTypeText;
        int wrongDeviceText;
        if (type != 3) {
            deviceTypeText = R.string.device_type_android;
            wrongDeviceText = R.string.button_not_android_device;
            AppPreferences.setTransferType(this, XTConstants.TRANSFER_TYPE_ANDROID);
            AppPreferences.setTotalStepsCount(this, XTConstants.TOTAL_STEP_COUNT_ANDROID);
        } else {
            deviceTypeText = R.string.device_type_ios;
            wrongDeviceText = R.string.button_not_ios_device;
            AppPreferences.setTransferType(this, XTConstants.TRANSFER_TYPE_IOS);
            AppPreferences.setTotalStepsCount(this, XTConstants.TOTAL_STEP_COUNT_IOS);
        }
        ((TextView) findViewById(R.id.device_type)).setText(deviceTypeText);
        ((Button) findViewById(R.id.wrong_device_button)).setText(wrongDeviceText);
    }

    private void checkStorageStatus() {
        DeviceController.DeviceControllerErrorCode status = DeviceController.isExtractionPossible(this);
        TextView lowBatteryAlert = (TextView) findViewById(R.id.low_battery_alert);
        // Any dialog left open by an earlier check is dismissed first, so repeated resumes do not
        // stack dialogs.
        if (isDialogShowing()) {
            dismissCurrentDialog();
        }

        switch (status) {
            case NO_SD_CARD:
                currentDialog = new NoSdCardDialog().configure(this);
                setActionButtonsEnabled(false);
                break;
            case SD_CARD_ENCRYPTED_KITKAT:
                currentDialog = new EncryptionDialog().configure(this);
                setActionButtonsEnabled(false);
                break;
            // Low battery is the only case that also shows the inline alert; STATUS_OK hides it,
            // and the SD card cases leave it as it was.
            case LOW_BATTERY:
                currentDialog = new BatteryLowDialog().configure(this);
                setActionButtonsEnabled(false);
                lowBatteryAlert.setVisibility(View.VISIBLE);
                break;
            case STATUS_OK:
                currentDialog = null;
                setActionButtonsEnabled(true);
                lowBatteryAlert.setVisibility(View.GONE);
                break;
        }

        // currentDialog is set to null for STATUS_OK, so a dialog appears only for the blocking
        // cases.
        if (currentDialog != null) {
            showDialogFragment(currentDialog);
        }
    }

    private void setActionButtonsEnabled(boolean enabled) {
        findViewById(R.id.next_button).setEnabled(enabled);
        findViewById(R.id.wrong_device_button).setEnabled(enabled);
    }
}
