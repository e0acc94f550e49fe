package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

/**
 * Confirms leaving: closes the dialog, stops the service and ends the activity.
 */
class WifiPausedOkListener implements DialogInterface.OnClickListener {
    final WifiPausedActivity activity;

    WifiPausedOkListener(WifiPausedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        activity.stopService();
        activity.finish();
    }
}
