package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;
import android.view.View;

/**
 * OnClickListener for {@link WelcomeActivity} that forwards the call to the activity when the
 * positive button is pushed.
 */
class SourceSelectedClickListener implements DialogInterface.OnClickListener {

    final WelcomeActivity activity;

    /**
     * The view saved when the dialog was built. It is passed on unchanged.
     */
    final View view;

    /**
     * Constructs the SourceSelectedClickListener instance.
     * @param activity Reference to {@code WelcomeActivity}.
     * @param view Reference to view used when activity.onSourceSelected() is called.
     */
    SourceSelectedClickListener(WelcomeActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative and neutral buttons do nothing. Only the positive button forwards the stored
        // view to onSourceSelected.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.onSourceSelected(view);
        }
    }

}
