package com.velnenor.xperiatransfermobile.ui.custom.gifview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Double inheritance is needed in order to use the html wrapper as well as
 * the Movie class: GifController offers a common API for stoping the video
 */
public class GifMovieView extends View implements GifController {
    private Movie movie;
    private long movieStart;
    private float movieX;
    private float movieY;
    private float scale;
    private boolean running;
    private Paint paint;
    private boolean laidOut;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     */
    public GifMovieView(Context context) {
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
    public GifMovieView(Context context, AttributeSet attrs) {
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
    public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void load(String path) {
        loadMovie(path);
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Scale and offsets are computed once, on the first layout pass with a movie; later size
        // changes keep the values from that pass.
        if (!laidOut && movie != null) {
            computeScale();
            laidOut = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        super.onDraw(canvas);
        if (running && movie != null) {
            final long now = SystemClock.uptimeMillis();
            // Zero means playback has not started yet, so the first frame drawn becomes the time
            // base for the animation.
            if (movieStart == 0) {
                movieStart = now;
            }
            // Only shrinks the canvas. computeScale clamps the scale to at most 1, so the movie is
            // never enlarged.
            if (scale < 1f) {
                canvas.scale(scale, scale);
            }
            // Wraps elapsed time into the movie length so it loops. For example, with a duration
            // of 2000 ms and 4500 ms elapsed, the frame at 500 ms is shown. A still gif has a
            // duration of 0 and always shows its first frame.
            final int relTime = movie.duration() > 0
                    ? (int) ((now - movieStart) % movie.duration()) : 0;
            movie.setTime(relTime);
            movie.draw(canvas, movieX, movieY, paint);
            // Schedules the next frame, so the animation redraws continuously until stop() clears
            // running.
            this.postInvalidate();
        }
    }

    private void loadMovie(final String path) {
        try {
            // A load while already running is ignored; stop() must be called before a new path
            // takes effect.
            if (!running) {
                try (InputStream in = getContext().getAssets().open(path)) {
                    movie = Movie.decodeStream(in);
                }
                running = true;
                requestLayout();
                invalidate();
            }
        } catch (IOException e) {
            // If the asset cannot be opened, running stays false and onDraw draws nothing.
            running = false;
            e.printStackTrace();
        }
    }

    private void computeScale() {
        // Fits by height only. A 300 px high view and a 600 px high movie give a scale of 0.5.
        float scaleX = getHeight() / (float) movie.height();
        scale = scaleX;
        // Zero height (not laid out yet) or a small movie falls back to 1, so the movie is never
        // upscaled and the divisions below never divide by zero.
        if (scale == 0 || scale > 1.0f) {
            scale = 1.0f;
        }

        // Offsets are in scaled canvas units because the canvas is scaled before drawing. Width
        // 400, scale 0.5 and movie width 500 give (800 - 500) / 2 = 150.
        movieX = (getWidth() / scale - movie.width()) / 2.0f;
        movieY = (getHeight() / scale - movie.height()) / 2.0f;
    }

    private void init() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // Alpha 1 out of 255 gives a background that is almost fully transparent.
        setBackgroundColor(Color.argb(1, 0, 0, 0));
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The listener consumes every touch event.
        setOnTouchListener(new GifMovieTouchListener(this));
        requestFocus();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

}
