package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class NoContentKeyListener
        implements android.content.DialogInterface.OnKeyListener {

    final NoContentDialog dialog;

    NoContentKeyListener(NoContentDialog nocontentdialog) {
        super();
        dialog = nocontentdialog;
    }

    @Override
    public boolean onKey(DialogInterface dialoginterface, int i, KeyEvent unused) {
        if (i != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (unused.getAction() == KeyEvent.ACTION_UP) {
            dialog.okListener.onClick(dialoginterface, i);
        }
        return true;
    }
}
