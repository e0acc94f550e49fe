/*
 * Shows and hides a category's content list around its expand and collapse animation, using the
 * state captured before the animation. The list becomes visible when an expand starts and goes
 * GONE when a collapse ends.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.animation.Animator;
import android.view.View;

class ExpandAnimatorListener implements Animator.AnimatorListener {

    final CategoryItemView categoryItemView;

    final boolean wasExpanded;

    final View view;

    ExpandAnimatorListener(CategoryItemView categoryItemView, boolean wasExpanded, View view) {
        this.categoryItemView = categoryItemView;
        this.wasExpanded = wasExpanded;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        if (!wasExpanded) {
            this.view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Hiding only at the end lets the fade-out play before the list leaves the layout.
        if (wasExpanded) {
            this.view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
