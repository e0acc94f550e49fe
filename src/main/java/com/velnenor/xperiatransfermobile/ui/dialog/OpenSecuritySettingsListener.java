package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Settings action for the encryption dialog: opens the system security settings screen and then
 * dismisses the shown dialog, leaving the user in settings.
 */
class OpenSecuritySettingsListener implements DialogInterface.OnClickListener {
    final EncryptionDialog dialog;

    OpenSecuritySettingsListener(EncryptionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int num) {
        dialog.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));

        dialogInterface.dismiss();
    }
}
