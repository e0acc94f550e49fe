package com.velnenor.xperiatransfermobile.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Used for formatting spannable strings.
 */
public class ColoredTypefaceSpan extends TypefaceSpan {

    /**
     * Member color, used to format the text color.
     */
    private final int color;
    /**
     * Member typeface, used to format the typeface.
     */
    private final Typeface typeface;

    /**
     * Constructor which allows you to add formatting to your text.
     *
     * @param typeface - Typeface, that follow the one provided in {@link Typeface}.
     * @param color - Integer of the color, eg. #ff126e91.
     */
    public ColoredTypefaceSpan(Typeface typeface, int color) {
        // The family name passed here is never used, because applyStyle sets the typeface object
        // directly.
        super("");
        this.typeface = typeface;
        this.color = color;
    }

    /**
     * Constructor which allows you to add formatting to your text.
     *
     * @param typeface - Typeface, that follows the {@link Typeface} schema.
     */
    public ColoredTypefaceSpan(Typeface typeface) {
        super("");
        this.typeface = typeface;
        this.color = 0;
    }

    /**
     * Draw and measure apply the same style, so the measured text widths match the glyphs that are
     * drawn.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        applyStyle(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyStyle(paint);
    }

    private void applyStyle(Paint paint) {
        // A color of 0 means "keep the paint's current color", so fully transparent black cannot
        // be requested.
        if (color != 0) {
            paint.setColor(color);
        }
        paint.setTypeface(typeface);
    }
}
