/*
 * Handles the restore-side button. The SD card state is read on click and always passed to
 * handleBackupState. An existing backup then also starts the transfer with false, and a failed
 * integrity check shows its dialog.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import com.velnenor.xperiatransfermobile.util.sdcard.SdCardStateCheck;
import android.content.Context;
import android.view.View;


class SdCardStatusClickListener implements View.OnClickListener  {
    final SDCardDeviceModeActivity activity;

    SdCardStatusClickListener(SDCardDeviceModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Context context = activity.getApplicationContext();
        SdCardStateCheck.SdCardState backupState =
                SdCardStateCheck.checkSdCardState(context);
        activity.handleBackupState(backupState);
        switch (backupState) {
            case BACKUP_PRESENT_ON_SD_CARD:
                activity.startTransfer(false);
                break;
            case BACKUP_INTEGRITY_CHECK_FAILED:
                activity.showIntegrityCheckFailedDialog();
                break;
            // Other states are left to handleBackupState alone.
            default:
                break;
        }
    }
}
