package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;

/**
 * Tells that neither a cable nor a wireless connection is supported on this device.
 */
public class NotSupportedDialogBuilder extends DialogBase {

    public NotSupportedDialogBuilder build(Activity activity) {
        inflateContent(activity);
        setTitleRes(R.string.connection_not_supported_title);
        setTextRes(R.string.connection_not_supported_text);
        setPositiveButton(android.R.string.ok, new NoOpPositiveListener(this));
        return this;
    }
}
