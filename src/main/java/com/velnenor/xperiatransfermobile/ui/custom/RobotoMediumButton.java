package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button drawn in the Roboto Medium face, whose background can be tinted.
 */
public class RobotoMediumButton extends Button {

    public RobotoMediumButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The same asset TimeEstimationUtil uses for its medium-weight spans.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf"));
    }

    /**
     * Tints the background drawable with the color in the given mode.
     */
    public void setButtonColor(int color, PorterDuff.Mode mode) {
        Drawable background = getBackground();
        if (background != null) {
            background.mutate().setColorFilter(color, mode);
        }
    }
}
