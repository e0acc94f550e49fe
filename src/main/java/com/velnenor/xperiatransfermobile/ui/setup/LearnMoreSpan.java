/*
 * Clickable text span that logs an analytics event, when analytics is available, and opens
 * LearnMoreActivity. It keeps the default span styling apart from the underline.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.velnenor.xperiatransfermobile.util.TransferAnalytics;

/**
 * ClickableSpan that opens the learn more screen.
 */
class LearnMoreSpan extends ClickableSpan {
    private final ContentListActivity activity;

    LearnMoreSpan(ContentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The event is tagged with the current transfer type name. It is skipped when analytics is
        // unavailable.
        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics.getInstance().trackEvent(TransferAnalytics.getInstance()
                    .getTransferTypeName(), "learn more", "started");
        }
        Intent intent = new Intent(activity, LearnMoreActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        super.updateDrawState(drawState);
        // Runs after the super call, which turns the underline on, so the link is drawn without
        // one.
        drawState.setUnderlineText(false);
    }
}
