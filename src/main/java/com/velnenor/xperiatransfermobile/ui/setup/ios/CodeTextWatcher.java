package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.velnenor.xperiatransfermobile.R;

/**
 * Makes sure the button for proceeding forward is enabled and disabled
 * correctly depending on the input in the verification code input field.
 */
class CodeTextWatcher implements TextWatcher {

    final ICloudEnterVerificationCodeActivity activity;

    /**
     * @param activity Activity whose views will be modified according to
     *                 events received by the CodeTextWatcher.
     */
    CodeTextWatcher(ICloudEnterVerificationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not implemented.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Not implemented.
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This requires next_button in the current layout. Otherwise findViewById returns null and
        // setEnabled throws.
        Button nextButton = (Button) activity.findViewById(R.id.next_button);
        // Two-factor codes have six characters, other codes four.
        if (activity.twoFactorAuth) {
            // The button is enabled only at the exact length. Empty, shorter or longer input
            // disables it again on each edit.
            nextButton.setEnabled(s.length() == 6);
        } else {
            nextButton.setEnabled(s.length() == 4);
        }
    }
}
