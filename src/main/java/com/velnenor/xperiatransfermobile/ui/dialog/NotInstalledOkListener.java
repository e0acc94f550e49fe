/*
 * Ends the flow on OK by dismissing the dialog held by the given market listener and finishing
 * that listener's activity.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class NotInstalledOkListener implements DialogInterface.OnClickListener {

    final InternalMarketClickListener listener;

    NotInstalledOkListener(InternalMarketClickListener listener) {
        this.listener = listener;
    }

    public void onClick(DialogInterface dialog, int which) {
        listener.dialog.dismiss();
        listener.activity.finish();
    }
}
