/*
 * The first time the view tree is about to draw, scrolls a ScrollView so the target section sits
 * at its top, then unregisters itself so later frames can scroll freely.
 */
package com.velnenor.xperiatransfermobile.ui.help;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

class ScrollPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private final HelpSubjectActivity activity;
    private final ScrollView scrollView;
    private final TextView targetView;

    ScrollPreDrawListener(final HelpSubjectActivity activity, final ScrollView scrollView,
            final TextView targetView) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.targetView = targetView;
    }

    @Override
    public boolean onPreDraw() {
        // The observer is fetched again rather than reused, because a ViewTreeObserver obtained
        // earlier may no longer be alive.
        ViewTreeObserver localObserver = scrollView.getViewTreeObserver();
        localObserver.removeOnPreDrawListener(this);
        scrollView.scrollTo(0, targetView.getTop());
        // Returning true lets the current frame draw with the new scroll position.
        return true;
    }
};
