/*
 * Positive handler for WrongDateDialog that starts the system date settings screen through the
 * dialog, then dismisses the dialog.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;

class WrongDateSettingsListener
        implements android.content.DialogInterface.OnClickListener {

    final WrongDateDialog dialog;

    WrongDateSettingsListener(WrongDateDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int unused) {
        dialog.startActivity(new Intent("android.settings.DATE_SETTINGS"));
        dialogInterface.dismiss();
    }
}
