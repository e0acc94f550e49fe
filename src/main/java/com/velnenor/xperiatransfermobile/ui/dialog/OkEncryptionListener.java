package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

/**
 * OK action for the encrypted-card alert: cancels the shown dialog, so cancel listeners fire,
 * before ButtonClickListener dismisses the fragment.
 */
class OkEncryptionListener implements DialogInterface.OnClickListener {
    final EncryptionDialog dialog;

    OkEncryptionListener(EncryptionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int num) {
        dialogInterface.cancel();
    }
}
