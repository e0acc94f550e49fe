package com.velnenor.xperiatransfermobile.ui.custom.gifview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * This WebView simulates playing an animated gif, the gif is enclosed in an
 * html page.
 */
public class GifWebView extends WebView implements GifController {

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     */
    public GifWebView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     * <p/>
     * <p/>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @see #View(Context, AttributeSet, int)
     */
    public GifWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of View allows subclasses to use their own base style when
     * they are inflating. For example, a Button class's constructor would call
     * this version of the super class constructor and supply
     * <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this allows the
     * theme's button style to modify all of the base view attributes (in
     * particular its background) as well as the Button class's attributes.
     *
     * @param context The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *            will be applied (beyond what is included in the theme). This
     *            may either be an attribute resource, whose value will be
     *            retrieved from the current theme, or an explicit style
     *            resource.
     * @see #View(Context, AttributeSet)
     */
    public GifWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void load(String path) {
        loadUrl(path);
    }

    @Override
    public void stop() {
        // Clearing with true also removes cached disk files, and loading a blank page replaces the
        // animating page.
        clearCache(true);
        loadUrl("about:blank");
    }

    private void init() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // Alpha 1 out of 255 leaves the WebView background almost fully transparent.
        setBackgroundColor(Color.argb(1, 0, 0, 0));
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The listener consumes every touch, so the page cannot be scrolled or tapped.
        setOnTouchListener(new GifWebTouchListener(this));
    }

}
