package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.velnenor.xperiatransfermobile.R;

/**
 * A layout and view class for the status indication between transfers.
 */
public class ContentStatusIndicator extends FrameLayout {

    /**
     * Constructor
     *
     * @param context the view context for the class
     * @param attrs the layout attributes
     */
    public ContentStatusIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, the inflated layout becomes a child of this frame.
        inflater.inflate(R.layout.content_status_indicator, this, true);
    }
}
