/*
 * Dialog button handler that opens the system Wi-Fi settings panel under request code 77, so the
 * pairing activity gets the result in onActivityResult.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class WifiSettingsClickListener implements DialogInterface.OnClickListener {

    private final PairingActivity activity;

    WifiSettingsClickListener(PairingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
        activity.startActivityForResult(intent, 77);
    }
}
