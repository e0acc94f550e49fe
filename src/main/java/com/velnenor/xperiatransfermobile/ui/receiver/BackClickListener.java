/*
 * Click handler that forwards a view click to the activity's onBackPressed, so the click acts like
 * the back key.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.view.View;

class BackClickListener implements View.OnClickListener {

    final ReceiverTransferActivity activity;

    BackClickListener(ReceiverTransferActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.onBackPressed();
    }

}
