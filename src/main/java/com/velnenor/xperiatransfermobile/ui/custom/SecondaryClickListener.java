/*
 * Forwards the row's category to the outer view's content listener when tapped, and does nothing
 * if that listener is unset.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;

/* package */ class SecondaryClickListener implements View.OnClickListener {
    final CategoryItemView.SubItemView holder;

    /* package */ SecondaryClickListener(CategoryItemView.SubItemView holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        if (holder.outer.contentListener != null) {
            holder.outer.contentListener.onTypeSelected(holder.category);
        }
    }
}
