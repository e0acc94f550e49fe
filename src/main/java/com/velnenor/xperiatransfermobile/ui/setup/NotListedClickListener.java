package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;
import android.view.View;

/**
 * OnClickListener for {@link WelcomeActivity} that forwards the call to the activity when the
 * positive button is pushed.
 */
class NotListedClickListener implements DialogInterface.OnClickListener {

    final WelcomeActivity activity;

    /**
     * The view saved when the dialog was built. It is passed on unchanged.
     */
    final View view;

    /**
     * Constructs the NotListedClickListener instance.
     * @param activity Reference to {@code WelcomeActivity}.
     * @param view Reference to view to send further to the activity method.
     */
    NotListedClickListener(WelcomeActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button reaches onNotListed. Every other button is ignored, and the
        // stored view is passed as is.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.onNotListed(view);
        }
    }

}
