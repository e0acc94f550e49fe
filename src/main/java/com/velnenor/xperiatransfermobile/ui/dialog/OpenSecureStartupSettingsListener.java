package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Settings action for the secure startup dialog: launches the system security settings screen
 * through the fragment, then dismisses the shown dialog.
 */
class OpenSecureStartupSettingsListener implements DialogInterface.OnClickListener {
    final SecureStartupDialog dialog;

    OpenSecureStartupSettingsListener(SecureStartupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int num) {
        // Started through the fragment, so the fragment must still be attached to an activity at
        // click time.
        dialog.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        dialogInterface.dismiss();
    }
}
