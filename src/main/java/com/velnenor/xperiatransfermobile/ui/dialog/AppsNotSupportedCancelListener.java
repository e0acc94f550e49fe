package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class AppsNotSupportedCancelListener
        implements android.content.DialogInterface.OnClickListener {

    final AppsNotSupportedDialog dialog;

    AppsNotSupportedCancelListener(AppsNotSupportedDialog appsnotsupporteddialog) {
        super();
        dialog = appsnotsupporteddialog;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int unused) {
        dialoginterface.cancel();
    }
}
