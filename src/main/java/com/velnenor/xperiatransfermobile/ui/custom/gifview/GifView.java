package com.velnenor.xperiatransfermobile.ui.custom.gifview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds an animation either in movie format or html5 format depending on platform
 * support for playing movies.
 */
public class GifView extends FrameLayout implements GifController {
    /**
     * Chosen once in init. Every load and stop call is forwarded to this view.
     */
    private GifController delegate;
    private boolean isMovie;
    private boolean isLandscape;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     */
    public GifView(Context context) {
        super(context);
        init(context);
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
    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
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
    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void load(String resource) {
        delegate.load(resource);
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    /**
     * Shows the instruction animation on the screen
     */
    public void showInstructionAnimation() {
        // The movie path is an asset name opened through AssetManager; the web path is a URL that
        // the WebView loads.
        String path = isMovie ? "xtm-cloud-instruction-animation.gif"
                : "file:///android_asset/xtm-cloud-instruction-animation.html";
        load(path);
    }

    /**
     * Shows the pairing animation on the screen
     */
    public void showPairingAnimation() {
        // Orientation only changes the HTML variant; the movie variant always uses the same gif.
        String path = isMovie ? "xtm_iphone_pairing_gif.gif"
                : isLandscape ? "file:///android_asset/usb_cable_gif_animation_tablet.html"
                : "file:///android_asset/usb_cable_gif_animation.html";
        load(path);
    }

    /**
     * The result decides the backend for every animation in this view. A null movie or a zero
     * duration counts as unsupported, and GifMovieView.onDraw divides by that duration.
     */
    private boolean canDecodeMovie(Context context) {
        // Attempt to load the instruction gif as a movie
        try (InputStream in = context.getAssets().open("xtm-cloud-instruction-animation.gif")) {
            Movie instructions = Movie.decodeStream(in);
            return instructions != null && instructions.duration() > 0;
        } catch (IOException e) {
            //Omitted intentionally
        }
        return false;
    }

    private void init(Context ctx) {
        // Read once at construction, so a rotation only picks another page if this view is created
        // again.
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        isMovie = canDecodeMovie(ctx);
        delegate = isMovie
                ? new GifMovieView(ctx)
                : new GifWebView(ctx);
        // Both delegate types extend View, which is what this cast relies on.
        addView((View) delegate);
    }
}
