/*
 * Click handler for the completed screen's eject button. It opens the system memory card settings
 * screen on top and leaves the completed screen open underneath.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.content.Intent;
import android.view.View;

class MemoryCardSettingsClickListener implements View.OnClickListener {
    final SdCardTransferCompletedActivity activity;

    MemoryCardSettingsClickListener(SdCardTransferCompletedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
        activity.startActivity(intent);
    }
}
