package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
    final CustomButtonDialog dialog;

    BackKeyListener(CustomButtonDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Every key event is consumed and handed to the OK listener. The dialog itself is not
        // dismissed here.
        this.dialog.okListener.onClick(dialog, keyCode);
        return true;
    }
}
