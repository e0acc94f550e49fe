/*
 * Decides what the device-mode button does from the SD card state read at click time. An existing
 * backup, or one whose integrity check failed, gets a replace dialog quoting the last backup time.
 * Its buttons call replaceExistingBackup or dismissCurrentDialog through
 * ReplaceBackupConfirmListener and ReplaceBackupCancelListener. Missing, encrypted, secure-startup
 * and corrupt cards each get their own dialog.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import com.velnenor.xperiatransfermobile.util.sdcard.SdCardStateCheck;
import android.app.DialogFragment;
import android.content.Context;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog2;

class SdCardStateClickListener implements View.OnClickListener  {

    final SDCardDeviceModeActivity activity;

    SdCardStateClickListener(SDCardDeviceModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Context context = activity.getApplicationContext();
        switch (SdCardStateCheck.checkSdCardState(context)) {
            case BACKUP_PRESENT_ON_SD_CARD:
            case BACKUP_INTEGRITY_CHECK_FAILED:
                String lastBackupTime = activity.getLastBackupTime();
                DialogFragment dialogFragment = new ProgressDialog2()
                        .buildProgressDialogWithMessage(activity,
                                R.string.replace_existing_backup_title,
                                activity.getString(R.string.replace_existing_backup_text, lastBackupTime),
                                R.string.replace_button,
                                R.string.cancel_button,
                                new ReplaceBackupConfirmListener(this),
                                new ReplaceBackupCancelListener(this));
                // Not cancelable, so only the Replace or Cancel button can close it.
                dialogFragment.setCancelable(false);
                activity.showDialogFragment(dialogFragment);
                break;
            case NO_SD_CARD:
                activity.showNoSdCardDialog();
                break;
            case SD_CARD_ENCRYPTED:
                activity.showSdCardEncryptedDialog();
                break;
            case SECURE_START_UP_ACTIVATED:
                activity.showSecureStartupDialog();
                break;
            case SD_CARD_CORRUPT:
                activity.showSdCardCorruptDialog();
                break;
            default:
                // Any state not matched above starts the transfer directly with true.
                activity.startTransfer(true);
                break;
        }
    }
}
