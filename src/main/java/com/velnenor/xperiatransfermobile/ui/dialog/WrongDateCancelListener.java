package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class WrongDateCancelListener
        implements android.content.DialogInterface.OnClickListener {

    final WrongDateDialog dialog;

    WrongDateCancelListener(WrongDateDialog wrongdatedialog) {
        super();
        dialog = wrongdatedialog;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int unused) {
        dialoginterface.dismiss();
    }
}
