package com.velnenor.xperiatransfermobile.ui.receiver.sdcard;

import android.app.DialogFragment;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.ui.FinishActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog2;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * SD Card restore complete activity.
 */
public class SdCardRestoreCompleteActivity extends FinishActivity {

    /**
     * The layout comes from super.onCreate, since this class sets none; footer_button must be in
     * it or the listener call fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this receiver status before any user action, so it is stored even if the screen
        // is left without pressing the footer.
        AppPreferences.setLatestReceiverTransferStatus(this, 33);
        findViewById(R.id.footer_button).setOnClickListener(new FooterClickListener(this));
    }

    @Override
    protected int getStepNumber() {
        return 5;
    }

    /**
     * The dialog cannot be cancelled, so the user must choose delete or keep. Both choices end in
     * dismissAndFinish.
     */
    final void showKeepBackupDialog() {
        DialogFragment confirm = new ProgressDialog2().buildProgressDialogWithMessage(this, R.string.sd_card_save_backup_dialog_title, getString(R.string.sd_card_save_backup_dialog_text), R.string.delete_button, R.string.keep_button, new DeleteBackupListener(this), new KeepBackupListener(this));
        confirm.setCancelable(false);
        showDialogFragment(confirm);
    }

    /**
     * Assumes the current dialog is the ProgressDialog2 shown by showKeepBackupDialog; the cast
     * fails for any other dialog. The screen closes only when the cleanup callback fires.
     */
    final void deleteBackup() {
        ProgressDialog2 dialog = (ProgressDialog2) getCurrentDialog();
        dialog.showProgressState();
        TempDirCleaner tempDirCleaner = TempDirCleaner.getInstance();
        tempDirCleaner.requestCleanup(getApplicationContext(), true, new SdCardClearedCallback(this));
    }

    /**
     * Shared exit for keeping the backup and for finished cleanup: closes the dialog, then
     * finishes.
     */
    final void dismissAndFinish() {
        dismissCurrentDialog();
        onFinish(null);
    }

}
