package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

/**
 * Does nothing when a dialog button is clicked.
 */
class NoOpClickListener2 implements DialogInterface.OnClickListener {

    final ICloudSignInActivity activity;

    /**
     * @param activity The activity the listener is attached to.
     */
    NoOpClickListener2(ICloudSignInActivity activity) {
        this.activity = activity;
    }

    /**
     * No action is taken. For AlertDialog buttons the dialog still closes by itself after the
     * click.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Intentionally empty.
    }
}
