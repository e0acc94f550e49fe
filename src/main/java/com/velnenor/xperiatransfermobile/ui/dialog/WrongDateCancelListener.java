/*
 * Cancel handler for WrongDateDialog; it dismisses, so unlike cancel() it runs no cancel listener
 * on the dialog.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class WrongDateCancelListener
        implements android.content.DialogInterface.OnClickListener {

    final WrongDateDialog dialog;

    WrongDateCancelListener(WrongDateDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int unused) {
        dialogInterface.dismiss();
    }
}
