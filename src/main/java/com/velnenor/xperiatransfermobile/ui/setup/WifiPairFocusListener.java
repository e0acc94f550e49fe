package com.velnenor.xperiatransfermobile.ui.setup;

import android.view.View;

/**
 * OnFocusChangeListener for {@link WifiPairActivity} that notifies the activity when the input
 * field losses focus.
 */
class WifiPairFocusListener implements View.OnFocusChangeListener {

    final WifiPairActivity activity;

    /**
     * Constructs the WifiPairFocusListener instance.
     * @param activity Reference to {@code WifiPairActivity}.
     */
    WifiPairFocusListener(WifiPairActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus is ignored. Only focus loss reaches the activity, along with the view that
        // lost it.
        if (!hasFocus) {
            activity.onFocusLost(v);
        }
    }
}
