package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * GifView is a WebView that is used to load and display animated GIFs.
 */
public class GifView extends WebView {

    /**
     * Constructor for GifView.
     * @param context the context to use for this view.
     */
    public GifView(Context context) {
        super(context);
        // Every constructor ends here, so views built in code or inflated from XML get the same
        // setup.
        configureView();
    }

    /**
     * Constructor for GifView.
     * @param context the context to use for this view.
     * @param attrs a collection of attributes, as found associated with a tag in an XML document.
     */
    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureView();
    }

    /**
     * Constructor for GifView.
     * @param context the context to use for this view.
     * @param attrs the attributes of the XML tag that is inflating the view.
     * @param defStyle an attribute in the current theme that contains a reference to a style resource
     *                 that supplies default values for GifView. Can be 0 to not look for defaults.
     */
    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureView();
    }

    /**
     * Clears the cache and loads a blank page.
     */
    public void clearContent() {
        // Passing true also deletes cached files on disk, not only in memory.
        clearCache(true);
        loadUrl("about:blank");
    }

    /**
     * Configures scroll bars, background, layer type and touch handling.
     */
    private void configureView() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // Alpha 1 of 255 leaves the background almost fully transparent black, replacing the
        // WebView's default white behind the GIF.
        setBackgroundColor(Color.argb(1, 0, 0, 0));
        // Draws this view with a software layer instead of the hardware-accelerated pipeline.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setOnTouchListener(new GifTouchListener(this));
    }
}
