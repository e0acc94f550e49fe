/*
 * Builds a prompt that sends the user to the system security settings to turn off secure start-up;
 * build fills the shared base layout, so it must run before the fragment is shown.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.velnenor.xperiatransfermobile.R;

/**
 * Dialog to ask for opening the security settings,
 * for turning off secure start up.
 */
public class SDCardSecureStartUpDialogFragment extends SonyDialogBase {

    public SDCardSecureStartUpDialogFragment build(Activity activity) {
        initView(activity);
        setTitle(R.string.turn_off_secure_startup_title);
        setText(R.string.turn_off_secure_startup_text);
        setPositiveButton(R.string.settings_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the platform security settings screen; after this listener returns, the
                // base button handler dismisses the dialog again.
                Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return this;
    }
}
