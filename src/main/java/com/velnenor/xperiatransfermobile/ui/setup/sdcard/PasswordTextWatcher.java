/*
 * Reacts to each edit of the password field. It hides the info text once something is typed,
 * unless the activity keeps it always visible. While confirming, it switches that text to the
 * confirm-password prompt. It enables Continue only at six or more characters.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;

class PasswordTextWatcher implements TextWatcher {
    final SdCardPasswordActivity activity;

    PasswordTextWatcher(SdCardPasswordActivity activity) {
        this.activity = activity;
    }

    /**
     * Only the final text is checked, so this callback and onTextChanged are empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!activity.infoAlwaysVisible && s.length() > 0) {
            activity.findViewById(R.id.sd_card_password_info).setVisibility(View.INVISIBLE);
        }

        if (activity.confirmingPassword && s.length() > 0) {
            TextView infoText = (TextView) activity.findViewById(R.id.sd_card_password_info);
            infoText.setText(R.string.confirm_password_title);
            infoText.setTextColor(ContextCompat.getColor(activity.getApplicationContext(),
                    R.color.small_information_text_selector));
        }

        // Counts chars: 5 disables Continue and 6 enables it. Deleting back below 6 disables it
        // again.
        if (s.length() >= 6) {
            activity.continueButton.setEnabled(true);
        } else {
            activity.continueButton.setEnabled(false);
        }
    }
}
