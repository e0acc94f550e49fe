/*
 * Forwards the row's category to the outer view's info listener when tapped, and does nothing if
 * that listener is unset.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;

/* package */ class TertiaryClickListener implements View.OnClickListener {
    final CategoryItemView.SubItemView holder;

    /* package */ TertiaryClickListener(CategoryItemView.SubItemView holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        if (holder.outer.infoListener != null) {
            holder.outer.infoListener.onTypeSelected(holder.category);
        }
    }
}
