/*
 * Dialog button handler with an empty onClick, so a press has no effect beyond the dialog's own
 * handling. It holds the sign-in listener that created it.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    private final ICloudSignInClickListener parentListener;

    DismissClickListener(ICloudSignInClickListener parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
