/*
 * Draws a square, ring-shaped progress indicator: a full background circle with a coloured arc
 * over it. In determinate mode the arc starts at the top and covers progress percent of 360
 * degrees. In indeterminate mode each onDraw moves the arc forward by 2 degrees, so it only
 * animates while something keeps redrawing the view. Stroke width, initial progress and colour
 * come from styled attributes. onMeasure insets the drawing bounds by half the stroke width.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.Styleable;

public class CircleProgressBar extends View {
    private RectF bounds;
    private Paint backgroundPaint;
    private Paint progressPaint;

    /**
     * In pixels, because getDimension returns pixels; 4 is used when the attribute is absent.
     */
    private float strokeWidth = 4;
    /**
     * A percentage; for example 50 draws a 180-degree arc.
     */
    private float progress = 0.0f;

    private int color;
    private boolean indeterminate = false;
    /**
     * In indeterminate mode sweepStart is the arc's start angle, and sweepAngle minus sweepStart
     * is its drawn length, both in degrees.
     */
    private float sweepStart, sweepAngle;

    /**
     * Constructor, initiate view attributes
     */
    public CircleProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initPaints(context, attributeSet);
    }

    /**
     * Set percentage to show.
     */
    public void setProgress(float value) {
        // Redraws only when the value actually changes.
        if (value != progress) {
            progress = value;
            invalidate();
        }
    }

    public void setColor(int color) {
        this.color = color;
        progressPaint.setColor(color);
        invalidate();
        requestLayout();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        // Sets the start to -90 (the top) and the end to -15, so the first indeterminate frame
        // draws a 75-degree arc. Both are reset whatever flag is passed, and no redraw is
        // requested here.
        sweepStart = -90;
        sweepAngle = -15;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (indeterminate) {
            // Both ends move forward by 2 degrees per frame, so after setIndeterminate the drawn
            // length stays at 75 degrees while the arc rotates clockwise.
            float angle = sweepAngle - sweepStart;
            if (angle > 435) { // 420 + 15
                angle -= 435;
                sweepAngle = -15;
            }
            canvas.drawOval(bounds, backgroundPaint);
            canvas.drawArc(bounds, sweepStart, angle, false, progressPaint);
            sweepStart += 2;
            sweepAngle += 2;
        }
        else {
            // Draw the correct angle of the circle
            float angle = 360 * progress / 100;
            canvas.drawOval(bounds, backgroundPaint);
            // Starts at -90 degrees, the top, and sweeps clockwise; for example progress 25 gives
            // a 90-degree arc ending at the right.
            canvas.drawArc(bounds, -90, angle, false, progressPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height, width;

        height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        // Uses the smaller side for both dimensions; for example 300 by 200 available becomes 200
        // by 200.
        height = Math.min(height, width);
        width = height;

        setMeasuredDimension(width, height);

        // The stroke is centred on the oval's edge, so insetting by half of it keeps the ring
        // inside the view; with stroke 4 and size 200 the oval spans 2 to 198.
        bounds.set(strokeWidth / 2, strokeWidth / 2, width - strokeWidth / 2, height - strokeWidth
                / 2);
    }

    private void initPaints(Context context, AttributeSet attributeSet) {
        // The default colour, used when the attribute is absent.
        color = context.getResources().getColor(R.color.sender_main_color);
        bounds = new RectF();

        // Reads indexes 0, 1 and 2 of Styleable.circleProgressBar as progress, colour and stroke
        // width, so these indexes must match that array's order. The field values serve as
        // defaults, and recycling in finally releases the TypedArray even if a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, Styleable.circleProgressBar, 0, 0);
        try {
            strokeWidth = a.getDimension(2, strokeWidth);
            progress = a.getFloat(0, progress);
            color = a.getInt(1, color);
        }
        finally {
            a.recycle();
        }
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
