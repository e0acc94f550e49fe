/*
 * Click handler for a row's info icon: passes the row item's content type to the adapter's
 * content-info listener, and does nothing when no listener is set.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.view.View;

class ContentInfoClickListener implements View.OnClickListener {
    final TransferItem item;
    final TransferListAdapter adapter;

    ContentInfoClickListener(TransferListAdapter adapter, TransferItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (adapter.mContentInfoListener != null) {
            adapter.mContentInfoListener.onTypeSelected(item.getContentType());
        }
    }
}
