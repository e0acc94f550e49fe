/*
 * Turns a released back key on the cancel-warning dialog into its "no" action. It calls the stored
 * cancelListener when one is set and otherwise cancels the dialog.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class CancelWarningKeyListener implements DialogInterface.OnKeyListener {
    final CancelWarningDialog dialog;

    CancelWarningKeyListener(CancelWarningDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only ACTION_UP of the back key is handled. Key-down and other keys return false and fall
        // through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
            && event.getAction() == KeyEvent.ACTION_UP) {

            if (this.dialog.cancelListener != null) {
                // KEYCODE_BACK is passed where a button index is expected, so the listener sees it
                // instead of a BUTTON_* constant.
                this.dialog.cancelListener.onClick(dialog, keyCode);
            } else {
                dialog.cancel();
            }
            return true;
        }
        return false;
    }
}
