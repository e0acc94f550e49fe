/*
 * Builds a disclaimer dialog and decides which disclaimer strings it lists. getDisclaimerMessages
 * returns string resource ids based on the device customization checks and on which registry items
 * are still pending. createDisclaimerDialog shows those ids with two buttons: a continue button
 * that cancels the dialog before calling the caller's listener, and a cancel button that only
 * cancels.
 */
package com.velnenor.xperiatransfermobile.ios.util;

import com.velnenor.xperiatransfermobile.util.CustomizationManager;
import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ui.dialog.MessageListDialog;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItem;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItemRegistry;

import java.util.ArrayList;
import java.util.List;

public class IosDisclaimers {

    public static MessageListDialog createDisclaimerDialog(Activity parentActivity, List<Integer> disclaimerIds,
            DialogInterface.OnClickListener onContinueClickListener) {

        return new MessageListDialog().configure(parentActivity, R.string.title_disclaimer, disclaimerIds,
                new ChainedCancelListener(onContinueClickListener), new CancelClickListener());
    }

    /**
     * Returns an empty list unless CustomizationManager reports one of the two checked models.
     * Otherwise it adds up to three ids in a fixed order: the emoticon notice once if any pending
     * item has a selectable content type, the messaging and calendar notice if conversations or
     * calendar is pending, and the contacts notice if contacts is pending. The last two apply only
     * when the first of the two model checks is true.
     */
    public static List<Integer> getDisclaimerMessages(TransferItemRegistry registry) {
        List<Integer> ids = new ArrayList<Integer>();
        boolean docomo = CustomizationManager.isDocomoModel();
        boolean kddi = CustomizationManager.isKddiModel();

        if (!docomo && !kddi) {
            return ids;
        }

        for (TransferItem item : registry.getItems()) {
            if (item.isPending() && item.getContentType().isSelectable()) {
                ids.add(R.string.docomo_kddi_only_supported_emoticons);
                // One match is enough; breaking out keeps the id from being added more than once.
                break;
            }
        }

        if (docomo && (isContentSupported(registry, ContentType2.CONVERSATIONS)
                || isContentSupported(registry, ContentType2.CALENDAR))) {
            ids.add(R.string.docomo_msg_cal_content);
        }

        if (docomo && isContentSupported(registry, ContentType2.CONTACTS)) {
            ids.add(R.string.docomo_contacts_transfer);
        }

        return ids;
    }

    /**
     * True only when the registry has an item of this type and that item is pending; an absent
     * type counts as not supported.
     */
    private static boolean isContentSupported(TransferItemRegistry registry, ContentType2 contentType) {
        return registry.findItem(contentType) != null && registry.findItem(contentType).isPending();
    }

}
