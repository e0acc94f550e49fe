/*
 * Dialog button handler that calls retry on the source-selection activity, whichever dialog and
 * button were pressed.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

class SourceRetryClickListener implements DialogInterface.OnClickListener {

    private final IOSSelectSourceActivity activity;

    SourceRetryClickListener(IOSSelectSourceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.retry();
    }
}
