/*
 * Content type listener that forwards each selected type straight to the transfer screen's
 * handleTypeSelected, with no filtering or state of its own.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ui.custom.ContentTypeListener;

class TransferItemSelectListener implements ContentTypeListener {
    final TransferActivity activity;

    TransferItemSelectListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTypeSelected(ContentType2 type) {
        activity.handleTypeSelected(type);
    }
}
