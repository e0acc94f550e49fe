/*
 * Offers the transfer methods (direct, computer, cloud and SD card), stores the chosen method and
 * its step count, and starts the matching flow. Options are wired or hidden once in onCreate,
 * while the computer option's visibility follows power and battery events received between onStart
 * and onStop. The SD card path first gets access to the removable volume through the system picker
 * or an access intent, keeps the granted URI and opens SD card mode. startState links
 * onActivityResult and onPowerStateChanged: it records whether the direct flow was started by a
 * tap or by the power listener, so a power event can close this screen instead of launching direct
 * transfer again.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.util.sdcard.SdCardStateCheck;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.CustomizationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.LinearLayout;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.receivers.PowerConnectionReceiver;
import com.velnenor.xperiatransfermobile.ui.custom.TitleAndHelpIcon;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.NoSdCardFoundDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.SdCardPermissionDialog;
import com.velnenor.xperiatransfermobile.ui.sender.ExtractionProgressActivity;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SDCardDeviceModeActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.XTConstants;

public class TransferMethodActivity extends TransitionActivity implements View.OnClickListener, PowerConnectionReceiver.PowerStateListener {
    /**
     * NOT_STARTED means no direct flow has returned since the last power event; the other two
     * values are set in onActivityResult and reset after each power event.
     */
    private static enum TransferStartState {
        NOT_STARTED, STARTED_MANUALLY, STARTED_BY_LISTENER
    }

    /**
     * Used when the direct option is tapped; returning from that flow sets STARTED_MANUALLY.
     */
    private static final int REQUEST_CODE_BLUETOOTH = 1000;
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 2000;
    /**
     * Used when the power listener launches the direct flow itself; returning from it closes this
     * screen.
     */
    private static final int REQUEST_CODE_LISTENER = 1001;
    private PowerConnectionReceiver powerReceiver = new PowerConnectionReceiver();
    private TransferStartState startState = TransferStartState.NOT_STARTED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_method);

        // When only PC transfer is supported, the title gets the PC-only subtitle and a visible
        // extra note; the options are still set up below.
        if (CustomizationManager.isOnlyPCTransferSupported()) {
            TitleAndHelpIcon titleAndHelpIcon = findViewById(R.id.transfer_method_title);
            titleAndHelpIcon.setSubtitle(getString(R.string.transfer_method_subtitle_only_pc))
                    .setAdditionalInformation(getString(R.string.transfer_method_subtitle_only_pc_additional_info))
                    .setAdditionalInformationVisibility(View.VISIBLE);
        }

        // setupOptions wires or hides each option. Direct transfer needs region support, cloud
        // needs availability and SD needs a slot, while computer is always clickable.
        setupOptions();

        setHelpAnchor(this, 2);
    }

    /**
     * Hidden options get no click listener; the computer option's visibility is decided later by
     * onPowerStateChanged.
     */
    private void setupOptions() {
        if (CustomizationManager.isWiFiTransferMethodSupported()) {
            findViewById(R.id.transfer_method_direct).setOnClickListener(this);
        } else {
            findViewById(R.id.transfer_method_direct).setVisibility(View.GONE);
        }
        findViewById(R.id.transfer_method_computer).setOnClickListener(this);
        if (CustomizationManager.shouldXtCloudBeDisabled(this)) {
            findViewById(R.id.transfer_method_cloud).setVisibility(View.GONE);
        } else {
            findViewById(R.id.transfer_method_cloud).setOnClickListener(this);
        }
        if (DeviceManager.isSdCardTransferSupported(this)) {
            findViewById(R.id.transfer_method_sd_card).setOnClickListener(this);
        } else {
            findViewById(R.id.transfer_method_sd_card).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listening lasts from onStart to onStop; during that time onPowerStateChanged may hide or
        // show the computer option and may leave this screen.
        powerReceiver.startListening(getApplicationContext(), this);
    }

    @Override
    public void onStop() {
        super.onStop();
        powerReceiver.stopListening(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        powerReceiver.stopListening(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // The option is identified by its parent layout's id. The SD card case returns early
        // because its access request decides later whether SD card mode opens.
        int id = ((LinearLayout) v.getParent()).getId();
        // Step counts are 6 for direct, 2 for computer and 5 for cloud. The SD card path sets its
        // own count of 5 in openSdCardMode.
        int totalSteps = 0;

        switch (id) {
            case R.id.transfer_method_direct:
                intent = new Intent(this, SenderReceiverActivity.class);
                totalSteps = XTConstants.TOTAL_STEP_COUNT_ANDROID;
                AppPreferences.setTransferMethod(this, XTConstants.TRANSFER_METHOD_DIRECT);
                break;
            case R.id.transfer_method_computer:
                intent = new Intent(this, ExtractionProgressActivity.class);
                totalSteps = XTConstants.TOTAL_STEP_COUNT_COMPUTER;
                AppPreferences.setTransferMethod(this, XTConstants.TRANSFER_METHOD_COMPUTER);
                break;
            case R.id.transfer_method_cloud:
                intent = new Intent(this, CloudInstructionActivity.class);
                totalSteps = XTConstants.TOTAL_STEP_COUNT_CLOUD;
                AppPreferences.setTransferMethod(this, XTConstants.TRANSFER_METHOD_XTCLOUD);
                break;
            case R.id.transfer_method_sd_card:
                requestSdCardAccess();
                return;
        }

        // The step count chosen above is stored before the next screen starts, so that screen can
        // read it.
        AppPreferences.setTotalStepsCount(this, totalSteps);

        // Only the direct flow is started for a result, so its return can be recorded in
        // startState.
        if (id == R.id.transfer_method_direct) {
            startActivityForResult(intent, REQUEST_CODE_BLUETOOTH);
        } else {
            startActivity(intent);
        }
    }

    protected void requestSdCardAccess() {
        // Below the O_MR1 target no access is requested and SD card mode opens directly.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O_MR1)) {
            StorageVolume externalSd = StorageUtils.getRemovableStorageVolume(getApplicationContext());
            // A missing removable volume, or one reported as "unmounted", shows the no SD card
            // dialog instead of requesting access.
            if (externalSd == null || "unmounted".equals(externalSd.getState())) {
                showSdCardDialog();
            } else {
                Intent intent;
                // Above P, onActivityResult sets this flag true after a successful grant, and a
                // true value skips the picker and opens SD card mode directly.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    if (TransferApplication.isTransferCancelled()) {
                        openSdCardMode();
                        return;
                    }
                    // The picker opens at the root of the removable volume, addressed in the
                    // external storage documents provider by the volume UUID.
                    Uri uri = DocumentsContract.buildRootUri("com.android.externalstorage.documents", SdCardStateCheck.getVolumeUuid(this));
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                            .putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                } else {
                    // Up to P the volume's own access intent is used, and a null directory asks
                    // for the whole volume.
                    intent = externalSd.createAccessIntent(null);
                }
                startActivityForResult(intent, REQUEST_CODE_STORAGE_PERMISSION);
            }
        } else {
            openSdCardMode();
        }
    }

    private void openSdCardMode() {
        Intent intent = new Intent(this, SDCardDeviceModeActivity.class);
        // The method and step count are stored here rather than in onClick, because every SD card
        // path, whether immediate or after the grant, ends in this method.
        AppPreferences.setTransferMethod(this, XTConstants.TRANSFER_METHOD_SD_CARD);
        AppPreferences.setTotalStepsCount(this, XTConstants.TOTAL_STEP_COUNT_SD_CARD);
        startActivity(intent);
    }

    private void showSdCardDialog() {
        showDialogFragment(new NoSdCardFoundDialog().configure(this, new TransferMethodOkListener(this)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_STORAGE_PERMISSION:
                // Any result other than OK fails, and above P so does a returned tree that
                // SdCardStateCheck rejects. Because the condition short-circuits, data is only
                // read when the result is OK.
                if (resultCode != RESULT_OK || (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !SdCardStateCheck.isExternalPermissionGranted(data.getDataString()))) {
                    // Failure clears the flag, so the next tap asks for access again.
                    TransferApplication.setTransferCancelled(false);
                    showDialogFragment(new SdCardPermissionDialog().configure(this, new DismissClickListener(this)));
                } else {
                    TransferApplication.setTransferCancelled(true);
                    Uri uri = data.getData();
                    // Taking the read and write grant as persistable keeps it after this process
                    // ends, and the URI is handed to the application for the SD card flow.
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    ((TransferApplication) getApplicationContext()).setPendingUri(uri);
                    openSdCardMode();
                }
                // Returns here so the storage result never changes startState.
                return;
            case REQUEST_CODE_BLUETOOTH:
                // The direct flow returned after a manual tap, so the next power event closes this
                // screen instead of launching the flow again.
                startState = TransferStartState.STARTED_MANUALLY;
                break;
            case REQUEST_CODE_LISTENER:
                startState = TransferStartState.STARTED_BY_LISTENER;
                finish();
                break;
        }
    }



    @Override
    public void onPowerStateChanged(boolean powerConnected, boolean batteryOk) {
        // On the older target branch the computer option stays visible and is enabled only when
        // power is connected and the battery is OK.
        if (!DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.JELLY_BEAN)) {
            findViewById(R.id.transfer_method_computer).setVisibility(View.VISIBLE);
            findViewById(R.id.transfer_method_computer).setEnabled(powerConnected && batteryOk);
            return;
        }

        // For example, a connected charger and a good battery show the option unless the Baidu
        // store customization applies; unplugging hides it.
        boolean showComputerOption = isComputerOptionVisible(powerConnected, batteryOk);
        findViewById(R.id.transfer_method_computer).setVisibility(showComputerOption ? View.VISIBLE : View.GONE);
        // With no other option left, go straight to the direct transfer screen
        boolean noRealTransferOptions = CustomizationManager.shouldXtCloudBeDisabled(this) && !DeviceManager.isSdCardTransferSupported(this)
                && !showComputerOption;
        // The same path runs when this screen is finishing. Listening stops first, so later events
        // cannot repeat the launch.
        if (noRealTransferOptions || isFinishing()) {
            powerReceiver.stopListening(this);
            // SenderReceiverActivity is launched automatically only when no direct flow has
            // returned since the last event; after a return, this screen just closes.
            if (startState == TransferStartState.NOT_STARTED) {
                Intent intent = new Intent(this, SenderReceiverActivity.class);
                AppPreferences.setTransferMethod(this, XTConstants.TRANSFER_METHOD_DIRECT);
                AppPreferences.setTotalStepsCount(this, XTConstants.TOTAL_STEP_COUNT_ANDROID);
                startActivityForResult(intent, REQUEST_CODE_LISTENER);
            } else {
                finish();
            }
        }
        // This reset runs after every event, so a recorded return affects only the next power
        // event.
        startState = TransferStartState.NOT_STARTED;
    }

    private boolean isComputerOptionVisible(boolean powerConnected, boolean batteryOk) {
        return !CustomizationManager.shouldUseBaiduStore(this) && (powerConnected && batteryOk);
    }
}
