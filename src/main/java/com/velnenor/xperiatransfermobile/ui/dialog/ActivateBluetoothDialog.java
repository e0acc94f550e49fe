/*
 * Builds a Bluetooth activation prompt with a single OK button that runs the caller's listener,
 * and returns itself so the call can be chained.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

public class ActivateBluetoothDialog extends SonyDialogBase
{

    public ActivateBluetoothDialog configureBluetoothPrompt(final Activity activity, DialogInterface.OnClickListener onClickListener)
    {
        initView(activity);
        setTitle(R.string.enable_bluetooth_dialog_header_text);
        setText(R.string.enable_bluetooth_dialog_info_text);
        setPositiveButton(android.R.string.ok, onClickListener);
        // Not cancelable, so the back key cannot dismiss it.
        this.setCancelable(false);
        return this;
    }
}
