/*
 * Dialog button handler that cancels the clicked dialog and, when built with finish set to true,
 * also finishes the given TransitionActivity; with false it only cancels.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.DialogInterface;

/**
 * Cancels dialog and finishes activity
 *
 */
class CancelAndFinishListener implements DialogInterface.OnClickListener {

    final TransitionActivity activity;
    final boolean finishOnClick;

    CancelAndFinishListener(final TransitionActivity a, boolean finish) {
        activity = a;
        finishOnClick = finish;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        if (finishOnClick) {
            activity.finish();
        }
    }
}
