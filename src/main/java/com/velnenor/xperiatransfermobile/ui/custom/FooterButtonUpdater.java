/*
 * Chooses which footer button a content list shows, then sets its text, click listener and
 * inverted look. The button inside the list view is the default. The one in the fixed layout
 * replaces it only when the list has rows and no overflow.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;

import com.velnenor.xperiatransfermobile.R;

/* package */ class FooterButtonUpdater implements Runnable {
    final ContentList list;
    final int textResId;
    final View.OnClickListener listener;
    final boolean enabled;

    /* package */ FooterButtonUpdater(ContentList list, int footerText,
            View.OnClickListener onClickListener, boolean isEnabled) {
        this.list = list;
        textResId = footerText;
        listener = onClickListener;
        enabled = isEnabled;
    }

    @Override
    public void run() {
        FooterButton footerButton = (FooterButton)
                list.listView.findViewById(R.id.content_list_footer_button);

        // With overflow, the footer row inside the list is shown and the fixed footer layout is
        // hidden.
        if (list.hasOverflow()) {
            list.findViewById(R.id.content_list_footer_layout).setVisibility(View.GONE);
            list.listView.findViewById(R.id.content_list_footer).setVisibility(View.VISIBLE);
        } else if (list.listView.getCount() >= 1) {
            list.listView.findViewById(R.id.content_list_footer).setVisibility(View.GONE);
            list.findViewById(R.id.content_list_footer_layout).setVisibility(View.VISIBLE);
            footerButton = (FooterButton) list.findViewById(
                    R.id.content_list_footer_button_layout);
        }

        footerButton.setText(textResId);
        footerButton.setOnClickListener(listener);
        // The enabled flag is passed on as the inverted state.
        footerButton.setInverted(enabled);
    }
}
