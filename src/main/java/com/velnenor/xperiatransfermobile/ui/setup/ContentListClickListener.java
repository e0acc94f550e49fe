package com.velnenor.xperiatransfermobile.ui.setup;

import android.view.View;

/**
 * Click listener for next/select button.
 */
class ContentListClickListener implements View.OnClickListener {

    private final ContentListActivity activity;

    ContentListClickListener(ContentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Senders and receivers both continue through onSenderClick.
        activity.onSenderClick();
    }
}
