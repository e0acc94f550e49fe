/*
 * Confirm button of the replace-backup dialog built by SdCardStateClickListener. It reaches the
 * activity through that listener and asks it to replace the existing backup.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.content.DialogInterface;

class ReplaceBackupConfirmListener implements DialogInterface.OnClickListener {
    final SdCardStateClickListener parent;

    ReplaceBackupConfirmListener(SdCardStateClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.activity.replaceExistingBackup();
    }
}
