package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * This class is to check dialog cancel operation and perform
 * corresponding operations on the dialog.
 */
class CancelKeyListener implements DialogInterface.OnKeyListener {

    final ProgressDialog2 dialogHost;

    /**
     * Constructor.
     *
     * @param dialogHost : the dialog whose cancelable state is checked.
     */

    CancelKeyListener(ProgressDialog2 dialogHost) {
        this.dialogHost = dialogHost;
    }

    /**
     * This method is called when the hardware key is been pressed
     * on the mobile.
     *
     * @param dialog : Dialog which is shown
     * @param keyCode : Code of the key that was pressed
     * @param event : The KeyEvent object containing full information about the event.
     * @return boolean : Returns true if this event was consumed, otherwise false.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Acts only on the release of Back, so one press is not handled twice. Every other key,
        // and the Back press itself, falls through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (dialogHost.isCancelable()) {
                dialog.cancel();
            }
            // The Back release is consumed even when the dialog is not cancelable, so it never
            // reaches default handling.
            return true;
        }
        return false; // pass on to be processed as normal
    }
}
