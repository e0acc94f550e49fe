/*
 * Dialog button handler with an empty onClick, for pairing-screen buttons that need no action
 * beyond the dialog's own behaviour.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {

    private final PairingActivity activity;

    NoOpClickListener(PairingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
