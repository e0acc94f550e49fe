package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * Tells that the verification code limit is reached. The button runs the given listener, then the dialog closes.
 */
public class VerificationLimitDialog extends DialogBase {

    public VerificationLimitDialog configure(Activity activity, DialogInterface.OnClickListener listener) {
        inflateContent(activity);
        setTitleRes(R.string.icloud_verification_limit_title);
        setTextRes(R.string.icloud_verification_limit_text);
        setPositiveButton(android.R.string.ok, listener);
        return this;
    }
}
