/*
 * Makes the back key cancel the version mismatch dialog on release; presses and other keys return
 * false, so default handling still runs.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class VersionNotMatchKeyListener implements DialogInterface.OnKeyListener {

    final VersionNotMatchDialog dialog;

    VersionNotMatchKeyListener(VersionNotMatchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            dialog.cancel();
            return true;
        }
        return false;
    }
}
