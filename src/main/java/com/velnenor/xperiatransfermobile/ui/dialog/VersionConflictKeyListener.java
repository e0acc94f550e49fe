/*
 * Handles a released back key on the version-conflict dialog. It calls the caller's cancelListener
 * when one was given, otherwise cancels the dialog, and consumes the event.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class VersionConflictKeyListener implements DialogInterface.OnKeyListener {
    final VersionConflictDialog dialog;

    VersionConflictKeyListener(VersionConflictDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
            && event.getAction() == KeyEvent.ACTION_UP) {

            if (this.dialog.cancelListener != null) {
                // KEYCODE_BACK is passed as the which argument, so the listener can tell a back
                // press from a button tap.
                this.dialog.cancelListener.onClick(dialog, keyCode);
            } else {
                dialog.cancel();
            }
            return true;
        }
        return false;
    }
}
