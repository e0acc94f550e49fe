package com.velnenor.xperiatransfermobile.ui.receiver;

import android.app.DialogFragment;

/**
 * The result of the docomo/kddi dialogs.
 */
public interface DocomoKddiDialogResult {

    /**
     * Called when the docomo/kddi dialog has been accepted.
     */
    void onShouldStartTransfer();
    /**
     * Called with the dialog to show when at least one notice applies.
     */
    void onShouldDisplayDialog(DialogFragment dialog);

}
