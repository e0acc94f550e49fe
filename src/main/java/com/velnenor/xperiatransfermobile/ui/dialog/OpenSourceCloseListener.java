/*
 * Close handler for OpenSourceDialog; cancel also runs any cancel listener set on the dialog
 * before it closes.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class OpenSourceCloseListener
        implements android.content.DialogInterface.OnClickListener {

    final OpenSourceDialog dialog;

    OpenSourceCloseListener(OpenSourceDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int unused) {
        dialogInterface.cancel();
    }
}
