/*
 * Cancel button of the usage access dialog: cancels the clicked dialog, which also runs any cancel
 * listener set on it.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class UsageAccessCancelListener implements DialogInterface.OnClickListener {

    final UsageAccessDialogFragment fragment;

    UsageAccessCancelListener(UsageAccessDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
