/*
 * Builds a help dialog with fixed text and a single OK button; initView runs first, then the text
 * and button are set on it.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

public class AppsNotSupportedHelpDialog extends SonyDialogBase {
    public AppsNotSupportedHelpDialog build(Activity context) {
        initView(context);
        setText(R.string.apps_not_supported_help_dialog_text);
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The OK button cancels the dialog, and that is the only action it takes.
                dialog.cancel();
            }
        });
        return this;
    }
}
