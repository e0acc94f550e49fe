package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * Tells that the iCloud backup is incomplete. The button runs the given listener, then the dialog closes.
 */
public class IncompleteBackupDialog extends DialogBase {

    public IncompleteBackupDialog configure(Activity activity, DialogInterface.OnClickListener listener) {
        inflateContent(activity);
        setTitleRes(R.string.icloud_incomplete_backup_title);
        setTextRes(R.string.icloud_incomplete_backup_text);
        setPositiveButton(android.R.string.ok, listener);
        return this;
    }
}
