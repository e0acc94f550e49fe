/*
 * Makes a tapped view act like the system back action by calling the activity's onBackPressed.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;

/* package */ class BackClickListener implements View.OnClickListener {

    final ContentItemListActivity activity;

    /* package */ BackClickListener(ContentItemListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
