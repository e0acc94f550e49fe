/*
 * OK handler for NoSdCardDialog; cancel also runs any cancel listener set on the dialog before it
 * closes.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class NoSdCardCancelListener
        implements android.content.DialogInterface.OnClickListener {

    final NoSdCardDialog dialog;

    NoSdCardCancelListener(NoSdCardDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int unused) {
        dialogInterface.cancel();
    }
}
