package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;

/**
 * Hides the keyboard when the PIN field loses focus.
 */
class PinFocusListener implements View.OnFocusChangeListener {

    final WifiPairActivityBase activity;

    PinFocusListener(WifiPairActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            activity.hideKeyboard(v);
        }
    }
}
