/*
 * Handles the "do not update" button by cancelling the dialog, so it ends the same way as back.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class VersionNotMatchNegativeListener implements DialogInterface.OnClickListener {

    final VersionNotMatchDialog dialog;

    VersionNotMatchNegativeListener(VersionNotMatchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
