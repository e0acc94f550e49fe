package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.View;

/**
 * Connects a button in the custom layout to a DialogInterface listener. The listener gets the
 * fragment's Dialog and the positive or negative result code, and the fragment is then dismissed.
 */
class ButtonClickListener implements View.OnClickListener {
    final DialogBase dialog;
    final DialogInterface.OnClickListener listener;
    final int resultCode;

    ButtonClickListener(DialogBase dialog, DialogInterface.OnClickListener listener, int resultCode) {
        this.dialog = dialog;
        this.listener = listener;
        this.resultCode = resultCode;
    }

    @Override
    public void onClick(View view) {
        listener.onClick(dialog.getDialog(), resultCode);
        // Runs after the listener, so the listener still sees an attached dialog; the dismiss
        // happens whatever the listener did.
        dialog.dismiss();
    }
}
