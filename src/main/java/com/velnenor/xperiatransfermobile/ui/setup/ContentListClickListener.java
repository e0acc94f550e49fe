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
        // Senders continue through onSenderClick. Receivers open the item list for the type
        // currently selected in typeSelector.
        if (activity.isSender) {
            activity.onSenderClick();
        } else {
            activity.openContentItemList(activity.typeSelector.getSelectedType());
        }
    }
}
