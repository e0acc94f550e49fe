/*
 * Footer button handler for the content selection screen. Each click calls applySettings with an
 * empty boolean array.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.view.View;

class NextButtonClickListener implements View.OnClickListener {
    final SdCardSelectContentActivity activity;

    NextButtonClickListener(SdCardSelectContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.applySettings(new boolean[0]);
    }
}
