/*
 * Builds a non-cancelable notice that the iOS version is not supported, with the major version
 * placed into the message text.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * Non-cancelable dialog shown when the iOS version is not supported.
 */
public class DeviceVersionIOSUnsupportedDialog extends SonyDialogBase {

    public DeviceVersionIOSUnsupportedDialog build(Activity context, int mainVersion,
            DialogInterface.OnClickListener listener) {
        initView(context);
        setCancelable(false);
        setTitle(R.string.ios_version_not_supported_title);
        // The version is turned into a string before formatting. For example, a mainVersion of 9
        // puts "9" into the format placeholder of the resource string.
        setText(String.format(context.getApplicationContext().getResources().
                getString(R.string.ios_version_not_supported_info), Integer.toString(mainVersion)));
        setPositiveButton(R.string.ok_button, listener);
        return this;
    }
}
