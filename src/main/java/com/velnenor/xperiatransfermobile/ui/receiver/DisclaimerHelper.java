/*
 * Turns the selected content into a list of disclaimer string ids and, when the list is not empty,
 * builds a MessageListDialog and hands it to the host through DialogCallback.
 * showDisclaimerIfNeeded drives the flow, collectDisclaimerMessages scans contentItems, and
 * createDisclaimerDialog wires ConfirmClickListener and CancelClickListener to this helper. The
 * positive button reaches the host through callback.onCancel, and the negative button reaches
 * nothing.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import com.velnenor.xperiatransfermobile.util.CustomizationManager;
import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ui.dialog.MessageListDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the disclaimer dialog for the selected content. A dialog is shown only when CustomizationManager
 * reports Docomo or KDDI.
 */
public class DisclaimerHelper {
    private Activity activity;
    /**
     * Package-visible so that ConfirmClickListener can call onCancel on it.
     */
    DialogCallback callback;
    private List<ContentItem> contentItems;

    public DisclaimerHelper(Activity activity, DialogCallback callback, List<ContentItem> contentItems) {
        this.activity = activity;
        this.callback = callback;
        this.contentItems = contentItems;
    }

    /**
     * Returns true exactly when a dialog was passed to callback.showDialog; false means no message
     * applied and nothing was shown.
     */
    public boolean showDisclaimerIfNeeded() {
        List<Integer> msgIds = collectDisclaimerMessages();
        boolean showDisclaimer = !msgIds.isEmpty();
        if (showDisclaimer) {
            final MessageListDialog dialog = createDisclaimerDialog(msgIds);
            callback.showDialog(dialog);
        }
        return showDisclaimer;
    }

    public MessageListDialog createDisclaimerDialog(List<Integer> msgIds) {
        return new MessageListDialog().configure(activity, R.string.title_disclaimer, msgIds,
                new ConfirmClickListener(this),
                new CancelClickListener(this));
    }

    private List<Integer> collectDisclaimerMessages() {
        List<Integer> msgIds = new ArrayList<Integer>();
        boolean isDocomo = CustomizationManager.isDocomoModel();
        boolean isKddi = CustomizationManager.isKddiModel();
        // On any other model the list stays empty, so no dialog is ever shown.
        if (isDocomo || isKddi) {
            boolean selectedEmoticon = false;
            boolean calendarSelected = false;
            boolean contactsSelected = false;
            int length = contentItems.size();
            for (int i = 0; i < length; i++) {
                ContentItem item = contentItems.get(i);
                // Only items that are both selected and matching add messages.
                if (item.isSelectedAndMatching()) {
                    ContentType2 type = item.getContentType();
                    // Any selectable type sets the emoticon flag on both Docomo and KDDI.
                    if (type.isSelectable()) {
                        selectedEmoticon = true;
                    }
                    // Conversations and calendar share one message and, like contacts, only count
                    // on Docomo.
                    if (isDocomo && (type == ContentType2.CONVERSATIONS ||
                            type == ContentType2.CALENDAR)) {
                        calendarSelected = true;
                    }
                    if (isDocomo && type == ContentType2.CONTACTS) {
                        contactsSelected = true;
                    }
                }
            }
            // Each message is added at most once, in the fixed order emoticon, calendar, contacts,
            // however many items set its flag; on KDDI only the emoticon message can appear.
            if (selectedEmoticon) {
                msgIds.add(R.string.docomo_kddi_only_supported_emoticons);
            }
            if (calendarSelected) {
                msgIds.add(R.string.docomo_msg_cal_content);
            }
            if (contactsSelected) {
                msgIds.add(R.string.docomo_contacts_transfer);
            }
        }
        return msgIds;
    }
}
