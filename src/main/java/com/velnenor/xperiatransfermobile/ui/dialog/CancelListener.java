/*
 * Click listener for a usage-access dialog button that cancels whichever dialog delivered the
 * click, whatever the button index.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
    final UsageAccessDialog dialog;

    CancelListener(UsageAccessDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
