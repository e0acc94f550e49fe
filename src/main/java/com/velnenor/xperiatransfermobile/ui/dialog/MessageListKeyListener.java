/*
 * Sends a back key release on a message list dialog to the dialog's cancel listener, with the key
 * code as the which value, and consumes it; other keys are handled as normal.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class MessageListKeyListener implements DialogInterface.OnKeyListener {

    final MessageListDialog owner;

    MessageListKeyListener(MessageListDialog owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            owner.cancelListener.onClick(dialog, keyCode);
            return true;
        }

        return false; // pass on to be processed as normal
    }
}
