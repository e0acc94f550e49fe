package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ProgressDialogKeyListener implements DialogInterface.OnKeyListener {
    final ProgressDialog progressDialog;

    ProgressDialogKeyListener(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // A back release is consumed only while cancelable. If a cancel listener is set, it is
        // called instead of cancelling the dialog, so closing the dialog is then up to that
        // listener.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && progressDialog.cancelable) {
            if (progressDialog.cancelListener != null) {
                progressDialog.cancelListener.onCancel(dialog);
            } else {
                dialog.cancel();
            }
            return true;
        }
        return false;
    }
}
