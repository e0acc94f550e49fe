/*
 * Key handler that makes Back act like the OK button of NoContentDialog.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class NoContentKeyListener
        implements android.content.DialogInterface.OnKeyListener {

    final NoContentDialog dialog;

    NoContentKeyListener(NoContentDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Other keys return false, so the dialog handles them as usual.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // The listener receives KEYCODE_BACK as its which argument where a button press would give
        // a button id.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            dialog.okListener.onClick(dialogInterface, keyCode);
        }
        return true;
    }
}
