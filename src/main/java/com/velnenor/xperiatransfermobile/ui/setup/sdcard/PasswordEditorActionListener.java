/*
 * Drops focus from the password field when the keyboard's Done action is pressed.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class PasswordEditorActionListener implements TextView.OnEditorActionListener {
    final SdCardPasswordActivity activity;

    PasswordEditorActionListener(SdCardPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            activity.passwordInput.clearFocus();
        }
        // Returning false leaves the action unconsumed, so the TextView's own Done handling, such
        // as hiding the keyboard, still runs.
        return false;
    }
}
