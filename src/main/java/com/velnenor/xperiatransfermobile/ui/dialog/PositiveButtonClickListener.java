/*
 * Adapts a plain View click on ProgressDialog2's own positive button into a DialogInterface click.
 * It passes the fragment's Dialog and BUTTON_POSITIVE to the wrapped listener.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.View;

class PositiveButtonClickListener implements View.OnClickListener {
    final ProgressDialog2 dialog;
    final DialogInterface.OnClickListener wrappedListener;

    PositiveButtonClickListener(ProgressDialog2 dialog,
        DialogInterface.OnClickListener wrappedListener) {
        this.dialog = dialog;
        this.wrappedListener = wrappedListener;
    }

    @Override
    public void onClick(View v) {
        // getDialog() is read at click time, so the listener receives the Dialog currently shown
        // by the fragment.
        wrappedListener.onClick(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
    }
}
