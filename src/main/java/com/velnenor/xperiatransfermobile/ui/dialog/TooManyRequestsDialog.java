package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * Tells that too many verification codes were requested. The button runs the given listener, then the dialog closes.
 */
public class TooManyRequestsDialog extends DialogBase {

    public TooManyRequestsDialog configure(Activity activity, DialogInterface.OnClickListener listener) {
        inflateContent(activity);
        setTitleRes(R.string.icloud_too_many_requests_title);
        setTextRes(R.string.icloud_too_many_requests_text);
        setPositiveButton(android.R.string.ok, listener);
        return this;
    }
}
