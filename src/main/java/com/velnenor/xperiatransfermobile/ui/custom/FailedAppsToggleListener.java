/*
 * Expands or collapses a row's failed-apps list and animates its arrow.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;

import com.velnenor.xperiatransfermobile.R;

/* package */ class FailedAppsToggleListener implements View.OnClickListener {

    final CategoryItemView.SubItemView holder;

    /* package */ FailedAppsToggleListener(CategoryItemView.SubItemView itemHolder) {
        holder = itemHolder;
    }

    @Override
    public void onClick(View view) {
        // The value animateExpand returns is stored back in holder.selected, so the next tap
        // starts from the new state.
        holder.selected = holder.outer.animateExpand(holder.selected,
                holder.findViewById(R.id.failed_apps_expand_contract_arrow),
                holder.findViewById(R.id.failed_apps_list));
    }
}
