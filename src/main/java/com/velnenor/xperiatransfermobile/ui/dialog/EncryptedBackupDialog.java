package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;

/**
 * An alert dialog informing that the iOS backup is encrypted.
 * The dialog will have title and text being
 * {@link com.velnenor.xperiatransfermobile.R.string#ios_backup_is_encrypted_alert_title} and
 * {@link com.velnenor.xperiatransfermobile.R.string#ios_backup_is_encrypted_alert_body}, respectively.
 */
public class EncryptedBackupDialog extends DialogBase {
    /**
     * setCancelable is not called here. onCreateDialog blocks only touches outside.
     */
    public EncryptedBackupDialog buildEncryptedBackupDialog(Activity activity,
                                                            DialogInterface.OnClickListener listener) {
        inflateContent(activity);
        setTitleRes(R.string.ios_backup_is_encrypted_alert_title);
        setTextRes(R.string.ios_backup_is_encrypted_alert_body);
        setPositiveButton(android.R.string.ok, listener);
        return this;
    }

    /**
     * Ignoring touches outside keeps the encrypted backup notice from closing by accident.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
