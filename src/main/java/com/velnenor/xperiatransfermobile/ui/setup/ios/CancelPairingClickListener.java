/*
 * Dialog button handler that disconnects the iOS device, navigates back from the pairing screen,
 * and then clears the activity's stored pairing dialog reference.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

class CancelPairingClickListener implements DialogInterface.OnClickListener {

    private final PairingActivity activity;

    CancelPairingClickListener(PairingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.iosSync.disconnectDevice();
        activity.onBackPressed();
        activity.pairingDialog = null;
    }
}
