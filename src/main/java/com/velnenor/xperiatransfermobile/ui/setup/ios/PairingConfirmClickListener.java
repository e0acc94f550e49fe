/*
 * Dialog button handler that asks the pairing activity's iOS sync manager to reset its connection
 * and changes nothing else on screen.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

class PairingConfirmClickListener implements DialogInterface.OnClickListener {

    private final PairingActivity activity;

    PairingConfirmClickListener(PairingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.iosSync.resetConnection();
    }
}
