package com.velnenor.xperiatransfermobile.ui.custom.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ResourceIds;

/**
 * Draws a color progress arc for values in the range 0 to 100.
 */
public class CircleProgressBar extends View {
    private float strokeWidth = 4f;
    private float progress = 0f;
    private int color;
    private RectF arcBounds;
    private Paint backgroundPaint;
    private Paint progressPaint;
    private float startAngle;
    private float sweepAngle;
    private boolean spinning = false;

    /**
     * Standard constructor.
     *
     * @param context the context this view is part of.
     * @param attrs   attributes for rendering purposes.
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * Updates color and requests redrawing of the graphics.
     *
     * @param progress the value to represent the degree in the circle to be filled from 0 to 100%
     */
    public void setProgress(float progress) {
        // Unchanged values skip the redraw.
        if (progress != this.progress) {
            this.progress = progress;
            this.invalidate();
        }
    }

    /**
     * Sets the color for the progress arc.
     *
     * @param color The color to paint the progress arc with.
     */
    public void setColor(int color) {
        this.color = color;
        progressPaint.setColor(this.color);
        this.invalidate();
        this.requestLayout();
    }

    /**
     * Call if progress is unknown and a spinning progress bar will be shown
     *
     * @param spinning true to show the spinning ring, false to show regular progresss
     */
    public void setSpinning(final boolean spinning) {
        this.spinning = spinning;
        // Starts at 12 o'clock with a 75 degree arc (-15 minus -90).
        startAngle = -90;
        sweepAngle = -15;
    }

    /**
     * Returns whether a spinning ring is being shown or regular progress bar
     *
     * @return true if spinning, false otherwise
     */
    public boolean isSpinning() {
        return spinning;
    }

    /**
     * Implement this to do your drawing.
     *
     * @param canvas the canvas on which the background will be drawn
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (spinning) {
            // Both angles advance by 2 per frame, so the arc keeps the width set in setSpinning
            // and rotates 2 degrees with each redraw. The view does not schedule its own redraws.
            float arcWidth = sweepAngle - startAngle;
            if (arcWidth > 435) {
                arcWidth -= 435;
                sweepAngle = -15;
            }
            canvas.drawOval(arcBounds, backgroundPaint);
            canvas.drawArc(arcBounds, startAngle, arcWidth, false, progressPaint);
            startAngle += 2;
            sweepAngle += 2;
        } else {
            // Progress 0 to 100 maps to degrees; 25 gives 90 degrees, drawn clockwise from 12
            // o'clock.
            float sweepAngle = 360f * progress / 100f;
            canvas.drawOval(arcBounds, backgroundPaint);
            canvas.drawArc(arcBounds, -90, sweepAngle, false, progressPaint);
        }
    }

    /**
     * Measure the view and its content to determine the measured width and the
     * measured height. This method is invoked by {@link #measure(int, int)} and
     * should be overridden by subclasses to provide accurate and efficient
     * measurement of their contents.
     *
     * @param widthMeasureSpec  horizontal space requirements as imposed by the
     *                          parent. The requirements are encoded with
     *                          {@link View.MeasureSpec}.
     * @param heightMeasureSpec vertical space requirements as imposed by the
     *                          parent. The requirements are encoded with
     *                          {@link View.MeasureSpec}.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is kept square, using the smaller side offered by the parent.
        int size = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        size = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), size);
        setMeasuredDimension(size, size);
        // The bounds are inset by half the stroke so the ring is not clipped. Size 100 with stroke
        // 4 gives bounds from 2 to 98.
        arcBounds.set(0F + strokeWidth / 2, 0F + strokeWidth / 2,
                size - strokeWidth / 2, size - strokeWidth / 2);
    }

    private void readAttributes(final Context context, final AttributeSet attrs) {
        color = context.getResources().getColor(R.color.medium_light_grey);
        arcBounds = new RectF();
        // Indices 0, 1 and 2 must match the order of the entries in tabAttrs: progress, stroke
        // width and colour.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.Styleable.tabAttrs, 0, 0);
        try {
            strokeWidth = a.getDimension(1, strokeWidth);
            progress = a.getFloat(0, progress);
            color = a.getInt(2, color);
        } finally {
            // The TypedArray must be recycled even if reading fails.
            a.recycle();
        }
        // The paints are built after the attributes are read so they use the stroke width and
        // colour from XML.
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(context.getResources().getColor(R.color.progress_background));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(color);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

    }
}
