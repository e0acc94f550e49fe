/*
 * On back-key release, cancels the content-type mismatch dialog and consumes the event. There is
 * no caller listener to forward to, so cancelling is the only outcome.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ContentTypeKeyListener implements DialogInterface.OnKeyListener {
    final ContentTypeMismatchDialog dialog;

    ContentTypeKeyListener(ContentTypeMismatchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
            && event.getAction() == KeyEvent.ACTION_UP) {
            dialog.cancel();
            return true;
        }
        return false;
    }
}
