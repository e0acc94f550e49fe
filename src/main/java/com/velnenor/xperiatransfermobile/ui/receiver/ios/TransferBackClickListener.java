/*
 * Back button handler that forwards every click on its view to the transfer screen's
 * onBackClicked.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.view.View;

class TransferBackClickListener implements View.OnClickListener {
    final TransferActivity activity;

    TransferBackClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackClicked();
    }
}
