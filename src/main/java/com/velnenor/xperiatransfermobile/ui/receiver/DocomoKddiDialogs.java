/*
 * On docomo or KDDI models, scans the selected, transferable contents for types that need a
 * disclaimer and, if any apply, builds one DocomoKddiContentDialog listing the matching string
 * resources. The dialog is handed to the DocomoKddiDialogResult callback for display rather than
 * shown here. The transfer is requested only through onShouldStartTransfer, from the dialog's
 * first button listener. When nothing applies, showDocomoKddiDialogIfNeeded returns false and
 * neither callback runs.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.ui.dialog.DocomoKddiContentDialog;
import com.velnenor.xperiatransfermobile.util.CustomizationManager;

import java.util.ArrayList;
import java.util.List;

public class DocomoKddiDialogs {

    DocomoKddiDialogResult mDialogResult;

    private List<ContentInformation> mContents;

    private Activity mDialogOwner;

    public DocomoKddiDialogs(Activity dialogOwner, DocomoKddiDialogResult result,
            List<ContentInformation> contents) {
        mDialogOwner = dialogOwner;
        mDialogResult = result;
        mContents = contents;
    }

    /**
     * Returns true only when a dialog was passed to onShouldDisplayDialog. On false, starting the
     * transfer is left to the caller.
     */
    public boolean showDocomoKddiDialogIfNeeded() {
        boolean shouldDisplay = false;
        List<Integer> docomoKddiResIds = getApplicableDocomoKddiResIds();

        if (!docomoKddiResIds.isEmpty()) {
            shouldDisplay = true;
            mDialogResult.onShouldDisplayDialog(getDocomoKddiContentDialog(docomoKddiResIds));
        }
        return shouldDisplay;
    }

    public DocomoKddiContentDialog getDocomoKddiContentDialog(List<Integer> docomoKddiResIds) {
        final DocomoKddiContentDialog dialog = new DocomoKddiContentDialog();
        // The first listener cancels the dialog and then asks the owner to start the transfer. The
        // second listener only cancels, so no transfer starts from that path.
        return dialog.build(mDialogOwner, R.string.title_disclaimer, docomoKddiResIds,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.cancel();
                        mDialogResult.onShouldStartTransfer();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.cancel();
                    }
                });
    }

    /**
     * Flags are collected over all contents first, so each message appears at most once however
     * many contents match. The messages are always added in the order emoticons,
     * calendar/messages, contacts. The emoticon note applies to both carriers; the other two apply
     * only to docomo. Example: on a KDDI model with only CONTACTS and CALENDAR selected, the list
     * stays empty unless one of those types canContainEmoticons.
     */
    private List<Integer> getApplicableDocomoKddiResIds() {
        List<Integer> docomoKddiResIds = new ArrayList<>();

        boolean isDocomo = CustomizationManager.isDocomoModel();
        boolean isKddi = CustomizationManager.isKddiModel();
        boolean isCalendarOrMmsTransferred = false;
        boolean isEmoticonsTransferred = false;
        boolean isContactsTransferred = false;

        // On any other model the list stays empty, so no dialog is offered.
        if (isDocomo || isKddi) {
            for (int i = 0; i < mContents.size(); i++) {
                ContentInformation content = mContents.get(i);
                // Unselected or non-transferable contents add no message.
                if (content.isSelectedAndTransferable()) {
                    Content type = content.getContentType();
                    if (type.canContainEmoticons()) {
                        isEmoticonsTransferred = true;
                    }
                    if (isDocomo &&
                            (type == Content.CONVERSATIONS || type == Content.CALENDAR)) {
                        isCalendarOrMmsTransferred = true;
                    }
                    if (isDocomo && type == Content.CONTACTS) {
                        isContactsTransferred = true;
                    }
                }
            }

            if (isEmoticonsTransferred) {
                docomoKddiResIds.add(Integer.valueOf(R.string.docomo_kddi_only_supported_emoticons));
            }
            if (isCalendarOrMmsTransferred) {
                docomoKddiResIds.add(Integer.valueOf(R.string.docomo_msg_cal_content));
            }
            if (isContactsTransferred) {
                docomoKddiResIds.add(Integer.valueOf(R.string.docomo_contacts_transfer));
            }
        }
        return docomoKddiResIds;
    }

}
