/*
 * Handles taps on rows of the iCloud transfer list by setting a supported item's enabled flag to
 * the inverse of its restorable flag. It then redraws the list and refreshes the content summary.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.view.View;
import android.widget.AdapterView;

class ItemSelectionListener implements android.widget.AdapterView.OnItemClickListener {
    final ICloudTransferActivity activity;

    ItemSelectionListener(ICloudTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        TransferItem item = activity.listAdapter.getItem(position);
        // Null or unsupported items are ignored.
        if (item != null && item.isSupported()) {
            item.setEnabled(!item.isRestorable());
            activity.listAdapter.notifyDataSetChanged();
            activity.refreshContentSummary();
        }
    }
}
