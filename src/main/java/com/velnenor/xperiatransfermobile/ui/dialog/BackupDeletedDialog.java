/*
 * Builds a non-cancelable notice that a backup was deleted, whose single OK button hands the click
 * to the caller's listener before the dialog is dismissed.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

public class BackupDeletedDialog extends DialogBase {

    public BackupDeletedDialog configure(Activity activity, DialogInterface.OnClickListener okListener) {
        // Must run first, because every setter below looks up its view inside the inflated
        // content.
        inflateContent(activity);
        setCancelable(false);
        setTitleRes(R.string.backup_deleted_dialog_title);
        setTextRes(R.string.backup_deleted_dialog_body);
        setPositiveButton(R.string.ok_button, okListener);

        return this;
    }
}
