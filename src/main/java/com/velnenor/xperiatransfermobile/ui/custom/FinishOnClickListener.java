/*
 * Click handler that finishes the given activity on any click, whichever view it is attached to.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;

class FinishOnClickListener implements View.OnClickListener {
    private final TransitionActivity activity;

    FinishOnClickListener(TransitionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }

}
