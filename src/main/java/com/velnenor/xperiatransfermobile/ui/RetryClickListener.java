/*
 * Dialog listener that calls finishAllTasks on the compatibility checker activity when its button
 * is clicked.
 */
package com.velnenor.xperiatransfermobile.ui;

import android.content.DialogInterface;

/**
 * Dialog click listener that continues in the compatibility checker.
 */
class RetryClickListener implements DialogInterface.OnClickListener {

    final CompatibilityCheckerActivity activity;

    RetryClickListener(CompatibilityCheckerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishAllTasks();
    }
}
