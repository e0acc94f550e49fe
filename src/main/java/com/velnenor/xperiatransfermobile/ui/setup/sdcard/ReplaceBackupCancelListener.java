/*
 * Cancel button of the replace-backup dialog built by SdCardStateClickListener. It reaches the
 * activity through that listener and only dismisses the dialog.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.content.DialogInterface;

class ReplaceBackupCancelListener implements DialogInterface.OnClickListener {
    final SdCardStateClickListener parent;

    ReplaceBackupCancelListener(SdCardStateClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.activity.dismissCurrentDialog();
    }
}
