/*
 * On each global layout pass, sets the content view's height to the window's visible display frame
 * minus the action bar height, so the view shrinks when the soft keyboard covers part of the
 * window. The Rect and layout params are reused on every pass.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Keeps the content view's height equal to the visible display frame
 * minus the action bar height.
 */
class KeyboardResizeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final SdCardPasswordActivity activity;
    final View contentView;
    final Rect visibleFrame;
    final ViewGroup.MarginLayoutParams layoutParams;

    KeyboardResizeListener(SdCardPasswordActivity activity, View contentView, Rect visibleFrame, ViewGroup.MarginLayoutParams layoutParams) {
        this.activity = activity;
        this.contentView = contentView;
        this.visibleFrame = visibleFrame;
        this.layoutParams = layoutParams;
    }

    @Override
    public void onGlobalLayout() {
        contentView.getWindowVisibleDisplayFrame(visibleFrame);
        int visibleHeight = visibleFrame.height();
        int actionBarOffset = activity.getActionBar() != null ? activity.getActionBar().getHeight() : 0;
        // Example: a visible frame of 1200 px and a 150 px action bar give 1050 px; with no action
        // bar, 1200 px.
        int heightDifference = visibleHeight - actionBarOffset;
        // Only reassigns on a change, since setLayoutParams requests a new layout, which would
        // fire this listener again.
        if (layoutParams.height != heightDifference) {
            layoutParams.height = heightDifference;
            contentView.setLayoutParams(layoutParams);
        }
    }
}
