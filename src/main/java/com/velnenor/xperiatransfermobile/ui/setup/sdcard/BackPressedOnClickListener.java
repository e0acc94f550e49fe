/*
 * Dialog button listener that acts like the back key by calling onBackPressed on the password
 * activity it was built with.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.content.DialogInterface;

/** Simple back button listener.  */
class BackPressedOnClickListener implements DialogInterface.OnClickListener {
    final SdCardPasswordActivity activity;

    BackPressedOnClickListener(SdCardPasswordActivity activity) {
        this.activity = activity;
    }

    /**
     * The dialog and button index are ignored, so every attached button gives the same back
     * navigation.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Simulate back button clicked
        activity.onBackPressed();
    }
}
