/*
 * Makes the GIF web view consume all touches, so the page cannot be scrolled or tapped.
 */
package com.velnenor.xperiatransfermobile.ui.custom.gifview;

import android.view.MotionEvent;
import android.view.View;

class GifWebTouchListener implements View.OnTouchListener {
    final GifWebView view;

    GifWebTouchListener(GifWebView view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true stops the WebView from handling the event itself.
        return true;
    }
}
