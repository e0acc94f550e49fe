/*
 * Row click handler that expands or collapses the extra-information area of one row in the
 * transfer list.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.view.View;

class ExtraInfoToggleListener implements View.OnClickListener {
    final int position;
    final TransferListAdapter adapter;

    ExtraInfoToggleListener(TransferListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // With row 3 expanded, tapping row 3 sets -1 and collapses it; tapping row 5 makes 5 the
        // only expanded row.
        adapter.expandedPosition = (adapter.expandedPosition == position) ? -1 : position;
        adapter.notifyDataSetChanged();
    }
}
