/*
 * Handles a tap on an application entry in a category row by recording an analytics event, then
 * passing the item's content type to the outer view's detail listener.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.View;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;

/* package */ class AppPickerClickListener implements View.OnClickListener {

    final CategoryItemView.SubItemView holder;
    final ContentItem item;

    /* package */ AppPickerClickListener(CategoryItemView.SubItemView holder, ContentItem item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // No event is sent when analytics is unavailable, but the tap is still forwarded.
        if (TransferAnalytics.isAvailable()) {
            TransferAnalytics tracker = TransferAnalytics.getInstance();
            tracker.trackEvent(TransferAnalytics.getInstance().getTransferTypeName(),
                    "application picker", "started");
        }
        // With no detail listener set, the tap only records the event.
        if (holder.outer.detailListener != null) {
            holder.outer.detailListener.onTypeSelected(item.getContentType());
        }
    }
}
