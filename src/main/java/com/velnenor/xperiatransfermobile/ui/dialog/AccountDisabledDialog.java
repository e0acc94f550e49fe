package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * Tells that the iCloud account is disabled. The button runs the given listener, then the dialog closes.
 */
public class AccountDisabledDialog extends DialogBase {

    public AccountDisabledDialog configure(Activity activity, DialogInterface.OnClickListener listener) {
        inflateContent(activity);
        setTitleRes(R.string.icloud_account_disabled_title);
        setTextRes(R.string.icloud_account_disabled_text);
        setPositiveButton(android.R.string.ok, listener);
        return this;
    }
}
