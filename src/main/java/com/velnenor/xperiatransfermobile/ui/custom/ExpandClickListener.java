/*
 * Forwards the row's category to the outer view's select listener when tapped, and does nothing if
 * that listener is unset.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;

/* package */ class ExpandClickListener implements View.OnClickListener {
    final CategoryItemView.SubItemView holder;

    /* package */ ExpandClickListener(CategoryItemView.SubItemView holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        if (holder.outer.selectListener != null) {
            holder.outer.selectListener.onTypeSelected(holder.category);
        }
    }
}
