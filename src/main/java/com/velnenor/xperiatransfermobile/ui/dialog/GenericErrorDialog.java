package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * Tells that an iCloud error occurred. The button runs the given listener, then the dialog closes.
 */
public class GenericErrorDialog extends DialogBase {

    public GenericErrorDialog configure(Activity activity, DialogInterface.OnClickListener listener) {
        inflateContent(activity);
        setTitleRes(R.string.icloud_generic_error_title);
        setTextRes(R.string.icloud_generic_error_text);
        setPositiveButton(android.R.string.ok, listener);
        return this;
    }
}
