/*
 * Settings-button listener that opens the system usage-access settings screen through the
 * fragment, then dismisses the dialog that was clicked.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class UsageAccessSettingsListener implements DialogInterface.OnClickListener {
    final DialogFragment dialog;

    UsageAccessSettingsListener(DialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        dialog.dismiss();
    }
}
