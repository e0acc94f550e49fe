package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.view.View;

/**
 * Hides keyboard when the verification code input loses focus.
 */
class CodeFocusChangeListener implements View.OnFocusChangeListener {

    final ICloudEnterVerificationCodeActivity activity;

    /**
     * @param activity The activity whose proper view should reflect the
     *                 focus change.
     */
    CodeFocusChangeListener(ICloudEnterVerificationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only losing focus acts. Gaining focus leaves the keyboard as it is. v is the view that
        // lost focus.
        if (!hasFocus) {
            activity.hideKeyboard(v);
        }
    }
}
