/*
 * Hub screen of the SD card flow. The backup option and restore option each get a click listener,
 * and BatteryStatusListener, registered with BatteryLevelMonitor between onStart and onStop, is
 * the source of battery states for handleBackupState. startTransfer opens SdCardPasswordActivity
 * with the chosen side unless a cleanup is running or the battery is low; when the battery is low
 * it only records in pendingRestore whether a restore was asked for. replaceExistingBackup runs a
 * TempDirCleaner cleanup behind a progress dialog and sets cleanupInProgress, which blocks
 * startTransfer until setCleanupInProgress(false) is called. The other methods show one dialog
 * each for card problems.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import com.velnenor.xperiatransfermobile.util.sdcard.SdCardStateCheck;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.receivers.BatteryLevelMonitor;
import com.velnenor.xperiatransfermobile.ui.custom.OptionView;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.BatteryLowDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.CustomButtonDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.EncryptionDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.NoSdCardDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.SdCardCorruptDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.SecureStartupDialog;
import com.velnenor.xperiatransfermobile.util.BackupDateFormatter;

/**
 * SD card hub: back up this device to the card, or restore a backup found on it. Both paths go
 * through the password screen; a low battery holds them back until the charge is sufficient.
 */
public class SDCardDeviceModeActivity extends TransitionActivity {

    /** A restore asked for while the battery was low, started once it is charged enough. */
    boolean pendingRestore;

    /**
     * While true, startTransfer returns without doing anything; written only through
     * setCleanupInProgress.
     */
    private boolean cleanupInProgress;

    /**
     * Holds the last battery state seen; while true, startTransfer records the request instead of
     * opening the password screen.
     */
    private boolean batteryLow;

    private OptionView backupOption;

    private OptionView restoreOption;

    /**
     * Registered in onStart and removed in onStop, so battery updates arrive only while the screen
     * is visible.
     */
    private final BatteryStatusListener batteryListener = new BatteryStatusListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sd_card_device_mode);
        backupOption = (OptionView) findViewById(R.id.sd_card_mode_backup);
        backupOption.setOnClickListener(new SdCardStateClickListener(this));
        restoreOption = (OptionView) findViewById(R.id.sd_card_mode_restore);
        restoreOption.setOnClickListener(new SdCardStatusClickListener(this));
        setHelpAnchor(this, 2);
    }

    @Override
    public void onStart() {
        super.onStart();
        BatteryLevelMonitor.getInstance(this).addListener(batteryListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        BatteryLevelMonitor.getInstance(this).removeListener(batteryListener);
    }

    /**
     * Battery states switch both options; the other states are acted on by the click listeners.
     */
    void handleBackupState(SdCardStateCheck.SdCardState state) {
        // BATTERY_LEVEL_LOW disables both options and shows BatteryLowDialog, and BATTERY_LEVEL_OK
        // enables both again; this method does not read pendingRestore, so OK does not start a
        // recorded restore here.
        switch (state) {
            case BATTERY_LEVEL_LOW:
                batteryLow = true;
                backupOption.setEnabled(false);
                restoreOption.setEnabled(false);
                showDialogFragment(new BatteryLowDialog().configure(this));
                break;
            case BATTERY_LEVEL_OK:
                batteryLow = false;
                backupOption.setEnabled(true);
                restoreOption.setEnabled(true);
                break;
            // Every other state leaves batteryLow and both options as they are.
            default:
                break;
        }
    }

    /**
     * @param isBackup true backs this device up to the card, false restores from it.
     */
    void startTransfer(boolean isBackup) {
        // A request made during cleanup is dropped entirely and nothing is recorded in
        // pendingRestore.
        if (cleanupInProgress) {
            return;
        }
        if (batteryLow) {
            // Only the latest request counts: a restore followed by a backup while the battery is
            // low leaves pendingRestore false.
            pendingRestore = !isBackup;
            return;
        }
        // Cleared when a transfer actually starts, so no restore request stays recorded after it.
        pendingRestore = false;
        Intent intent = new Intent(this, SdCardPasswordActivity.class);
        // isBackup becomes the password screen's isSender: true asks for a new password to be set,
        // false checks the existing backup's password.
        intent.putExtra("isSender", isBackup);
        startActivity(intent);
    }

    /**
     * Removes the old backup data before a new backup is made over it.
     */
    void replaceExistingBackup() {
        // The current dialog is closed first so the progress dialog takes its place.
        dismissCurrentDialog();
        // Set before the cleanup is requested, so a tap on an option while the cleanup runs cannot
        // open the password screen.
        setCleanupInProgress(true);
        showDialogFragment(new ProgressDialog().configureWithMessage(this, null, R.string.sd_card_removing_backup));
        TempDirCleaner.getInstance().requestCleanup(getApplicationContext(), true,
                new SdCardCheckCompleteListener(this));
    }

    void setCleanupInProgress(boolean inProgress) {
        cleanupInProgress = inProgress;
    }

    /**
     * @return the label of the date the card's backup folder was last written.
     */
    String getLastBackupTime() {
        // -1 means no known date; it is passed on when there is no pending URI, when fromTreeUri
        // gives no folder or when the folder no longer exists.
        long lastBackup = -1;
        Uri uri = ((TransferApplication) getApplication()).getPendingUri();
        if (uri != null) {
            DocumentFile folder = DocumentFile.fromTreeUri(this, uri);
            if (folder != null && folder.exists()) {
                // DocumentFile.lastModified returns 0 when the time is unknown, which is then
                // passed on instead of -1.
                lastBackup = folder.lastModified();
            }
        }
        return BackupDateFormatter.getBackupDateLabel(this, lastBackup);
    }

    void showNoSdCardDialog() {
        showDialogFragment(new NoSdCardDialog().configure(this));
    }

    void showSdCardEncryptedDialog() {
        showDialogFragment(new EncryptionDialog().configure(this));
    }

    void showSecureStartupDialog() {
        showDialogFragment(new SecureStartupDialog().configure(this));
    }

    void showSdCardCorruptDialog() {
        // Unlike the other error dialogs, the corrupt-card dialog gets a listener from this
        // activity for its buttons.
        showDialogFragment(new SdCardCorruptDialog().configure(this, new SdCardErrorDialogListener(this)));
    }

    void showIntegrityCheckFailedDialog() {
        showDialogFragment(new CustomButtonDialog().configure(this,
                R.string.sd_card_integrity_check_failed_title,
                R.string.sd_card_integrity_check_failed_text,
                new SdCardInfoDialogListener(this)));
    }

    @Override
    protected int getStepNumber() {
        // Same step number as the password screen that follows.
        return 2;
    }
}
