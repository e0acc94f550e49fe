package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * OnClickListener for {@link CloudConnectionActivity} that triggers showing the usage access screen.
 */
class UsageAccessSettingsListener implements DialogInterface.OnClickListener {

    final CloudConnectionActivity activity;

    /**
     * Constructs the UsageAccessSettingsListener instance.
     * @param activity Reference to {@code CloudConnectionActivity}.
     */
    UsageAccessSettingsListener(CloudConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This is the action of Settings.ACTION_USAGE_ACCESS_SETTINGS. The settings screen is
        // started first, then the current dialog is dismissed.
        activity.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
        activity.dismissCurrentDialog();
    }

}
