package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class NoSdCardCancelListener
        implements android.content.DialogInterface.OnClickListener {

    final NoSdCardDialog dialog;

    NoSdCardCancelListener(NoSdCardDialog nosdcarddialog) {
        super();
        dialog = nosdcarddialog;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int unused) {
        dialoginterface.cancel();
    }
}
