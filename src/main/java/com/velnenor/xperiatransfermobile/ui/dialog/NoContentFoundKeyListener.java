/*
 * Key handler that makes Back act like the OK button of NoContentFoundDialog.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class NoContentFoundKeyListener
        implements android.content.DialogInterface.OnKeyListener {

    final NoContentFoundDialog dialog;

    NoContentFoundKeyListener(NoContentFoundDialog dialog) {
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
