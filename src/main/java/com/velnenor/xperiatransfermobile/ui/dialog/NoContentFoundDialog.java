/*
 * No content found dialog with a fixed title and text and one OK button whose listener comes from
 * the caller. The same listener is also stored, so NoContentFoundKeyListener can run it on Back
 * and Back acts like OK.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;

public class NoContentFoundDialog
        extends DialogBase {

    /**
     * This is set only in configure, so configure has to run before the key listener can use it.
     */
    DialogInterface.OnClickListener okListener;

    public NoContentFoundDialog configure(Activity activity, android.content.DialogInterface.OnClickListener okListener) {
        inflateContent(activity);
        setTitleRes(R.string.no_content_found_title);
        setTextRes(R.string.no_content_found_on_sender_device_text);
        setPositiveButton(R.string.ok_button, okListener);
        this.okListener = okListener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Outside taps are ignored. Back goes through NoContentFoundKeyListener, which consumes it
        // and runs the OK callback once, on its release.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new NoContentFoundKeyListener(this));
        return dialog;
    }
}
