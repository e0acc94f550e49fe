/*
 * OK handler for AppsNotSupportedDialog that cancels the dialog, so any cancel listener on it runs
 * before it closes.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class AppsNotSupportedCancelListener
        implements android.content.DialogInterface.OnClickListener {

    final AppsNotSupportedDialog dialog;

    AppsNotSupportedCancelListener(AppsNotSupportedDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int unused) {
        dialogInterface.cancel();
    }
}
