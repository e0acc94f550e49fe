package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Runs the OK listener once per key press, on key up, and consumes every key event. With no listener
 * set, it only logs.
 */
class SigningMismatchKeyListener implements DialogInterface.OnKeyListener {

    final SigningMismatchDialog owner;

    SigningMismatchKeyListener(SigningMismatchDialog owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        if (owner.okListener != null) {
            owner.okListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        } else {
            TransferLogger.debug("OnClickListener is null, strange!");
        }

        return true; // every key event is consumed
    }

}
