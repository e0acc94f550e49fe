package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Every constructor applies the same fixed values after the superclass constructor has read any
 * attributes.
 */
public class CardView extends android.support.v7.widget.CardView {

    public CardView(Context context) {
        super(context);
        applyStyle(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyle(context);
    }

    private void applyStyle(Context context) {
        setCardBackgroundColor(context.getResources().getColor(android.R.color.white));
        // 2 dp converted to pixels, e.g. 4.0 at density 2.0. The same value is used for the
        // elevation and the corner radius.
        float dp = 2 * context.getResources().getDisplayMetrics().density;
        setCardElevation(dp);
        setRadius(dp);
        setUseCompatPadding(false);
        setPreventCornerOverlap(true);
    }
}
