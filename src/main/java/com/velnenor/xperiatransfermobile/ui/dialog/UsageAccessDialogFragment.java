/*
 * Asks for usage access permission with a settings button and a cancel button. Both build
 * overloads call initView first and then set the same title and text. The first wires this
 * package's settings and cancel listeners. The second uses the listeners the caller passes.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

public class UsageAccessDialogFragment extends SonyDialogBase {

    public UsageAccessDialogFragment build(Activity activity) {
        // INITIALIZE DIALOG
        initView(activity);

        // SET TITLE / TEXT
        setTitle(R.string.usage_access_permission_title);
        setText(R.string.usage_access_permission_text);

        // SET BUTTON AND LISTENER
        setPositiveButton(R.string.settings_button, new UsageAccessSettingsListener(this));
        // The built-in cancel listener only cancels the dialog; the settings listener is given
        // this fragment.
        setNegativeButton(R.string.cancel_button, new UsageAccessCancelListener(this));

        return this;
    }

    /**
     * Same as the one-argument build, except the caller's listeners replace the built-in settings
     * and cancel listeners.
     */
    public UsageAccessDialogFragment build(Activity activity, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener) {
        // INITIALIZE DIALOG
        initView(activity);

        // SET TITLE / TEXT
        setTitle(R.string.usage_access_permission_title);
        setText(R.string.usage_access_permission_text);

        // SET BUTTON AND LISTENER
        setPositiveButton(R.string.settings_button, okListener);
        setNegativeButton(R.string.cancel_button, cancelListener);

        return this;
    }
}
