/*
 * Dialog button handler that dismisses the dialog whose button was pressed and leaves the pairing
 * activity's state unchanged.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

    private final PairingActivity activity;

    DismissDialogListener(PairingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
