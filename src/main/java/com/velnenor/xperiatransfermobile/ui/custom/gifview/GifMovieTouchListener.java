/*
 * Makes the GIF movie view swallow every touch event it receives.
 */
package com.velnenor.xperiatransfermobile.ui.custom.gifview;

import android.view.MotionEvent;
import android.view.View;

class GifMovieTouchListener implements View.OnTouchListener {
    final GifMovieView view;

    GifMovieTouchListener(GifMovieView view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true marks the event as consumed, so the view's own touch handling does not
        // run.
        return true;
    }
}
