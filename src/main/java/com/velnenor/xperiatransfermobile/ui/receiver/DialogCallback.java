/*
 * Host hooks that DisclaimerHelper uses to display its dialog and report confirmation.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.app.DialogFragment;

public interface DialogCallback {
    void showDialog(DialogFragment dialog);
    void onCancel();
}
