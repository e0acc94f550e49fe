package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

/**
 * Cancel action for the encryption dialog: cancels the shown dialog, so its cancel listeners fire,
 * before ButtonClickListener dismisses the fragment.
 */
class CancelEncryptionListener implements DialogInterface.OnClickListener {
    final EncryptionDialog dialog;

    CancelEncryptionListener(EncryptionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int num) {
        dialogInterface.cancel();
    }
}
