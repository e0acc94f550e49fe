/*
 * Routes a back-key release on ConfirmDialog to its no listener when one was set, otherwise
 * cancels the dialog. Other keys and key-down events return false.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ConfirmKeyListener implements DialogInterface.OnKeyListener {
    final ConfirmDialog dialog;

    ConfirmKeyListener(ConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
            && event.getAction() == KeyEvent.ACTION_UP) {

            if (this.dialog.cancelListener != null) {
                // The which argument receives KEYCODE_BACK, not BUTTON_NEGATIVE, so a listener
                // that checks which can tell a back press from a button tap.
                this.dialog.cancelListener.onClick(dialog, keyCode);
            } else {
                dialog.cancel();
            }
            return true;
        }
        return false;
    }
}
