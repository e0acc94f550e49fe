package com.velnenor.xperiatransfermobile.ui.legal;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final InitialDisclaimerActivity activity;

    CancelClickListener(InitialDisclaimerActivity legal) {
        activity = legal;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Result code 0 is RESULT_CANCELED, so the caller treats the disclaimer as declined.
        activity.setResult(0, null);
        activity.finish();
    }
}
