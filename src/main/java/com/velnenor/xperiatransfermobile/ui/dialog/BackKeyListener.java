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
        // Back key events are consumed and a released back key is handed to the OK listener.
        // The dialog itself is not dismissed here.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            this.dialog.okListener.onClick(dialog, keyCode);
        }
        return true;
    }
}
