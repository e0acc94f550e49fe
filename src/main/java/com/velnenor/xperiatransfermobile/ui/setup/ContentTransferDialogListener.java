/*
 * Dialog button handler that switches one content item off and notifies the activity. It then
 * rebuilds the content list from the store's TRANSFER items and closes the dialog.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;

import java.util.List;

/**
 * ClickListener that deselects a content and refreshes the transfer list.
 */
class ContentTransferDialogListener implements DialogInterface.OnClickListener {

    private final ContentListActivity activity;
    private final ContentItem content;

    ContentTransferDialogListener(ContentListActivity activity, ContentItem content) {
        this.activity = activity;
        this.content = content;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The item is disabled first, so notifyTransferUpdate and the reload below both run after
        // the change.
        content.setEnabled(false);

        activity.notifyTransferUpdate();
        // The application context is cast to TransferApplication to reach the shared content
        // store. The list is refilled from a fresh query rather than edited in place.
        List<ContentItem> transferItems = ((TransferApplication) activity.getApplicationContext())
                .getContentStore().getItems(ContentObservers.ContentEvent.TRANSFER);
        activity.getContentList().populate(transferItems);
        activity.dismissCurrentDialog();
    }
}
