package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;

/**
 * Asks the user to turn off secure startup: Settings opens the system security settings, and
 * Cancel cancels the dialog, firing its cancel listeners, before ButtonClickListener dismisses it.
 */
public class SecureStartupDialog extends DialogBase {

    public SecureStartupDialog configure(Activity activity) {
        inflateContent(activity);

        setTitleRes(R.string.turn_off_secure_startup_title);
        setTextRes(R.string.turn_off_secure_startup_text);
        setPositiveButton(R.string.settings_button, new OpenSecureStartupSettingsListener(this));
        setNegativeButton(R.string.cancel_button, new CancelSecureStartupListener(this));

        return this;
    }
}
