/*
 * Toggles an item's selection when a list row is tapped, but only while the transfer is in
 * STATE_READY_TO_RESTORE and the row holds a supported item; it then refreshes the list and the
 * screen state.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.view.View;
import android.widget.AdapterView;

import com.velnenor.xperiatransfermobile.ios.iossync.app.TransferState;

class TransferItemClickListener implements AdapterView.OnItemClickListener {
    final TransferActivity activity;

    TransferItemClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TransferItem item = activity.listAdapter.getItem(position);
        if (activity.getTransferState() == TransferState.STATE_READY_TO_RESTORE && item != null &&
                item.isSupported()) {
            // Flips the current restorable value, so a selected item becomes unselected and the
            // reverse.
            item.setEnabled(!item.isRestorable());
            activity.listAdapter.notifyDataSetChanged();
            activity.refreshState();
        }
    }
}
