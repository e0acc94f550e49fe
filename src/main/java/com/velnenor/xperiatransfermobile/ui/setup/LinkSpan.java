package com.velnenor.xperiatransfermobile.ui.setup;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;

/**
 * ClickableSpan that forwards clicks to a listener and draws the link in the receiver main color
 * without underline.
 */
class LinkSpan extends ClickableSpan {

    final GoogleSignInActivity activity;

    final View.OnClickListener listener;

    /**
     * Constructs the LinkSpan instance.
     * @param activity Reference to {@code GoogleSignInActivity}.
     * @param listener Listener that need to be added.
     */
    LinkSpan(GoogleSignInActivity activity, View.OnClickListener listener) {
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
