/*
 * ImageView kept square by measuring with the width spec for both dimensions.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that has exactly the same width and height.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reusing widthMeasureSpec as the height spec makes the height follow the width; an exact
        // 120px width measures 120x120.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
