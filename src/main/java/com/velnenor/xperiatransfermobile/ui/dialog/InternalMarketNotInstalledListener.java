/*
 * OK listener for the "internal market not installed" alert. It dismisses the parent's dialog
 * fragment and then finishes the parent's activity.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class InternalMarketNotInstalledListener implements DialogInterface.OnClickListener {
    final InternalMarketClickListener parent;

    InternalMarketNotInstalledListener(InternalMarketClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.dialog.dismiss();
        parent.activity.finish();
    }
}
