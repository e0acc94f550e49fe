package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Runs the OK listener for every key event, down and up alike, and consumes it. With no listener
 * set, it only logs.
 */
class SigningMismatchKeyListener implements DialogInterface.OnKeyListener {

    final SigningMismatchDialog owner;

    SigningMismatchKeyListener(SigningMismatchDialog owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (owner.okListener != null) {
            owner.okListener.onClick(dialog, keyCode);
        } else {
            TransferLogger.debug("OnClickListener is null, strange!");
        }

        return true; // every key event is consumed
    }

}
