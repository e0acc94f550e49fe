/*
 * QuickContactBadge whose drawing is replaced by the current image clipped to a circle. onDraw
 * turns the drawable into a bitmap, either directly or by rendering a LayerDrawable through
 * layerToBitmap. drawCircularBitmap then scales that bitmap onto the padded view area through a
 * BitmapShader and fills a circle with it. Any other kind of drawable draws nothing.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Like QuickContactBadge but drawn as a circle.
 */
public class RoundedQuickContactBadge extends QuickContactBadge {

    /**
     * Shared by every instance; the outline circle is inset by half of this width so the line
     * stays inside the fill circle.
     */
    private static float strokeWidth = 1;
    private final Matrix matrix = new Matrix();
    private final RectF bitmapRect = new RectF();
    private final RectF viewRect = new RectF();
    private final Paint fillPaint = new Paint();
    private final Paint strokePaint;

    public RoundedQuickContactBadge(Context context) {
        this(context, null, 0);
    }

    public RoundedQuickContactBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedQuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);
        fillPaint.setDither(true);

        strokePaint = new Paint();
        // The stroke color is transparent, so the outline circle drawn in drawCircularBitmap is
        // not visible.
        strokePaint.setColor(Color.TRANSPARENT);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);
    }

    /** {@inheritDoc}. */
    @Override
    protected void onDraw(final Canvas canvas) {

        // Note that this works only for bitmap, not for color or XML drawables
        Drawable maybeLayer = getDrawable();
        // layerToBitmap returns null for an empty layer or on out of memory, and any other
        // drawable that is not a bitmap gives null too; the check below catches both.
        BitmapDrawable drawable = (maybeLayer instanceof LayerDrawable)
                ? layerToBitmap(getResources(), (LayerDrawable) maybeLayer)
                : (maybeLayer instanceof BitmapDrawable) ? (BitmapDrawable) maybeLayer : null;

        if (drawable == null) {
            return;
        }
        Bitmap bitmap = drawable.getBitmap();
        if (bitmap == null) {
            return;
        }

        // The destination is the view minus its padding; e.g. a 100x100 view with 8px padding on
        // every side gives 8,8 to 92,92, a circle of radius 42 centered at 50,50.
        bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        viewRect.set(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        drawCircularBitmap(bitmap, canvas, bitmapRect, viewRect);
    }

    /**
     * Draws bitmap in the canvas
     */
    public void drawCircularBitmap(Bitmap bitmap, Canvas canvas, RectF sourceRect,
                                   RectF destRect) {
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        matrix.reset();
        // FILL stretches each axis separately, so a 200x100 bitmap drawn into an 84x84 area is
        // scaled by 0.42 across and 0.84 down rather than cropped; CLAMP repeats edge pixels
        // wherever the circle reaches past the mapped rectangle.
        matrix.setRectToRect(sourceRect, destRect, Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(matrix);
        fillPaint.setShader(shader);

        // The radius comes from the width alone, so in an area wider than it is tall the circle
        // extends past the top and bottom of destRect.
        float fillRadius = (destRect.width() / 2f);

        canvas.drawCircle(destRect.centerX(), destRect.centerY(), fillRadius, fillPaint);
        canvas.drawCircle(destRect.centerX(), destRect.centerY(),
                (destRect.width() / 2f) - (strokeWidth / 2f), strokePaint);
    }

    /**
     * Converts LayerDrawable to BitmapDrawable
     */
    public static BitmapDrawable layerToBitmap(Resources resources, LayerDrawable layerDrawable) {
        // A layer without a positive intrinsic size gives null, because Bitmap.createBitmap
        // rejects zero or negative sizes. Only OutOfMemoryError is caught.
        int width = layerDrawable.getIntrinsicWidth();
        int height = layerDrawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            // ARGB_8888 uses 4 bytes per pixel, so a 96x96 layer needs 36,864 bytes; the layer is
            // drawn at its intrinsic size, not the view's.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            layerDrawable.setBounds(0, 0, width, height);
            layerDrawable.draw(canvas);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
            bitmapDrawable.setBounds(0, 0, width, height);
            return bitmapDrawable;
        } catch (OutOfMemoryError e) {
            TransferLogger.warn("Failed to convert LayerDrawable to BitmapDrawable. "
                    + "Out of memory error");
            return null;
        }
    }
}
