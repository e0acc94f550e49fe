/*
 * Routes the back key of the update dialog: on release it calls the dialog's back listener if set,
 * otherwise cancels the dialog.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class UpdateAppBackKeyListener implements DialogInterface.OnKeyListener {

    final UpdateAppDialog dialog;

    UpdateAppBackKeyListener(UpdateAppDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the back-key release is consumed; presses and other keys return false and keep
        // their default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            if (this.dialog.mBackClickListener != null) {
                // The key code, not a button index, arrives as the which argument.
                this.dialog.mBackClickListener.onClick(dialog, keyCode);
            } else {
                dialog.cancel();
            }
            return true;
        }
        return false;
    }
}
