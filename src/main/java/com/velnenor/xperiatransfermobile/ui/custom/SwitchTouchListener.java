/*
 * Touch listener for a SwitchView: touches are swallowed while it is disabled, and a press marks
 * it as dragging while still letting the view handle the event.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.MotionEvent;
import android.view.View;

/**
 * Handles touches on switch
 *
 */
class SwitchTouchListener implements View.OnTouchListener {

    final SwitchView switchView;

    SwitchTouchListener(final SwitchView switchView) {
        this.switchView = switchView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!switchView.isEnabled()) {
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        switchView.dragging = true;
        return false;
    }
}
