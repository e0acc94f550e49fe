/*
 * Help dialog with one text and an OK button wired to AppsNotSupportedCancelListener; configure
 * returns the dialog itself for chaining.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;

public class AppsNotSupportedDialog extends DialogBase {

    public AppsNotSupportedDialog configure(Activity activity) {
        inflateContent(activity);
        setTextRes(R.string.apps_not_supported_help_dialog_text);
        setPositiveButton(android.R.string.ok, new AppsNotSupportedCancelListener(this));
        return this;
    }
}
