package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class OpenSourceCloseListener
        implements android.content.DialogInterface.OnClickListener {

    final OpenSourceDialog dialog;

    OpenSourceCloseListener(OpenSourceDialog opensourcedialog) {
        super();
        dialog = opensourcedialog;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int unused) {
        dialoginterface.cancel();
    }
}
