/*
 * Dialog button handler on the Wi-Fi paused screen that cancels the dialog and does nothing else.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.content.DialogInterface;

class WifiPausedCancelListener implements DialogInterface.OnClickListener {
    final WifiPausedActivity activity;

    WifiPausedCancelListener(WifiPausedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }
}
