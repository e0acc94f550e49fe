package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class NoContentFoundKeyListener
        implements android.content.DialogInterface.OnKeyListener {

    final NoContentFoundDialog dialog;

    NoContentFoundKeyListener(NoContentFoundDialog nocontentfounddialog) {
        super();
        dialog = nocontentfounddialog;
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
