/*
 * Builds a backup-error dialog that cannot be cancelled. It has a fixed title and body resource, a
 * positive button chosen by the caller and an optional negative button. The builder returns the
 * same instance so the call can be chained.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

public class BackupErrorDialog extends DialogBase {
    public BackupErrorDialog buildBackupErrorDialog(Activity activity,
                                                    int positiveBtnTextId,
                                                    DialogInterface.OnClickListener positiveBtnListener,
                                                    int negativeBtnTextId,
                                                    DialogInterface.OnClickListener negativeBtnListener) {

        inflateContent(activity);
        setTitleRes(R.string.backup_error_alert_title);
        setTextRes(R.string.backup_error_alert_body);
        setPositiveButton(positiveBtnTextId, positiveBtnListener);

        // The negative button is added only when both a text id other than 0 and a non-null
        // listener are given. Passing 0 or null leaves the dialog with only the positive button.
        if (negativeBtnTextId != 0 && negativeBtnListener != null) {
            setNegativeButton(negativeBtnTextId, negativeBtnListener);
        }

        setCancelable(false);

        return this;
    }
}
