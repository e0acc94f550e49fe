package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

/**
 * Later action for the rate dialog: dismisses the shown dialog, and ButtonClickListener then
 * dismisses the fragment too.
 */
class RateLaterListener implements DialogInterface.OnClickListener {
    final RateAppDialog dialog;

    RateLaterListener(RateAppDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
