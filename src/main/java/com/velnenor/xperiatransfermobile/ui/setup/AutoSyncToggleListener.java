/*
 * Writes the toggle's checked state straight into AppPreferences as the Wi-Fi-required flag, so
 * each change is stored the moment the user flips it.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.widget.CompoundButton;

import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * OnCheckedChangeListener that stores whether Wi-Fi is required.
 */
class AutoSyncToggleListener implements CompoundButton.OnCheckedChangeListener {

    private final ContentListActivity activity;

    AutoSyncToggleListener(ContentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        AppPreferences.setWifiRequired(activity, checked);
    }
}
