package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Listen to editor actions and if the action is IME_ACTION_DONE clear focus.
 */
class CodeEditorActionListener implements TextView.OnEditorActionListener {

    final ICloudEnterVerificationCodeActivity activity;

    /**
     * @param activity The ICloudEnterVerificationCodeActivity the listener is
     *                 associated with.
     */
    CodeEditorActionListener(ICloudEnterVerificationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Clearing focus fires any focus-change listener on codeInput, such as one that hides
            // the keyboard.
            activity.codeInput.clearFocus();
        }
        // Returning false leaves the action unconsumed, so the field's default handling still
        // runs.
        return false;
    }
}
