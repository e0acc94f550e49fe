/*
 * Click handler that calls the activity's onContinue on any click, ignoring which view was
 * clicked.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;

class ContentBaseRefreshListener implements View.OnClickListener {
    private final ContentBaseActivity activity;

    ContentBaseRefreshListener(ContentBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onContinue();
    }

}
