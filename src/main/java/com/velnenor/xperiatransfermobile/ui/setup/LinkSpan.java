package com.velnenor.xperiatransfermobile.ui.setup;

import android.app.Activity;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;

/**
 * ClickableSpan that forwards clicks to a listener and draws the link in the receiver main color
 * without underline.
 */
public class LinkSpan extends ClickableSpan {

    final Activity activity;

    final View.OnClickListener listener;

    /**
     * Constructs the LinkSpan instance.
     * @param activity Activity whose resources give the link colour.
     * @param listener Listener that need to be added.
     */
    public LinkSpan(Activity activity, View.OnClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        // The span does not handle the click itself. The listener passed in decides which URL
        // opens, so one span class serves every link.
        listener.onClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super is not called, so ClickableSpan's default link color and underline never apply.
        // Color and underline are both set here instead.
        ds.setColor(activity.getResources().getColor(R.color.receiver_main_color));
        ds.setUnderlineText(false);
    }
}
