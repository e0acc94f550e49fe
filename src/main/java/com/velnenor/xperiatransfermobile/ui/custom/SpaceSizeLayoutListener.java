/*
 * Global layout listener that, once the available-space text of a SpaceSizeAndTime wraps past one
 * line, hides that view, shows the available_space_2 view, makes it the current one and re-renders
 * the size text into it.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;

/**
 * Switches to the second available space TextView when the text needs more than one line.
 */
class SpaceSizeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final SpaceSizeAndTime spaceSizeAndTime;

    SpaceSizeLayoutListener(final SpaceSizeAndTime spaceSizeAndTime) {
        this.spaceSizeAndTime = spaceSizeAndTime;
    }

    @Override
    public void onGlobalLayout() {
        if (spaceSizeAndTime.availableSpaceView.getLineCount() > 1
                && spaceSizeAndTime.availableSpaceView.getId() != R.id.available_space_2) {
            TextView availableSpaceTwo = (TextView)spaceSizeAndTime.findViewById(R.id.available_space_2);
            spaceSizeAndTime.availableSpaceView.setVisibility(View.GONE);
            availableSpaceTwo.setVisibility(View.VISIBLE);
            spaceSizeAndTime.availableSpaceView = availableSpaceTwo;
            spaceSizeAndTime.updateSizeText();
        }
    }
}
