/*
 * Builds the list of disclaimer string resources to show before an iOS restore on Docomo or KDDI
 * models, and wraps such a list in a disclaimer dialog. getApplicableDocomoKddiResIds reads the
 * model flags from CustomizationManager and the received content list, and returns ids in a fixed
 * order. getDocomoKddiContentDialog takes such a list and gives the dialog two callbacks: one
 * cancels the dialog and then forwards the click to the caller, the other only cancels it.
 */
package com.velnenor.xperiatransfermobile.ios.util;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.ui.dialog.DocomoKddiContentDialog;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.IOSContentTypeList;
import com.velnenor.xperiatransfermobile.util.CustomizationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This utility class contains all logic for Docomo/KDDI builds.
 */
public class DocomoKDDIContentUtil {

    /**
     * The caller's listener must not be null, since the first callback calls it without a check.
     */
    public static DocomoKddiContentDialog getDocomoKddiContentDialog(Activity context,
            List<Integer> docomoKddiResIds, final DialogInterface.OnClickListener listener) {
        return new DocomoKddiContentDialog().build(context, R.string.title_disclaimer, docomoKddiResIds,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // The dialog is cancelled before the caller's listener runs, so the
                        // listener gets a dialog that is already closing.
                        dlg.cancel();
                        listener.onClick(dlg, which);
                    }

                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // This choice only closes the dialog; the caller is never told about it.
                        dlg.cancel();
                    }
                });
    }

    /**
     * Returns all applicable disclaimer strings that are relevant for Docomo and KDDI devices.
     *
     * @param contentTypeList List of the contents from the receiver.
     * @return List of all applicable disclaimer strings.
     */
    public static List<Integer> getApplicableDocomoKddiResIds(IOSContentTypeList contentTypeList) {
        List<Integer> docomoKddiResIds = new ArrayList<>();
        boolean isDocomoModel = CustomizationManager.isDocomoModel();
        boolean isKddiModel = CustomizationManager.isKddiModel();
        // When the device is neither model, the result is an empty list and the content list is
        // not inspected.
        boolean showDocomoKddiContentDialog = (isDocomoModel || isKddiModel);

        if (showDocomoKddiContentDialog) {
            List<IOSContentInformation> iosContentList = contentTypeList.getContentList();
            // At most one emoticon entry is added: the loop stops at the first content that is
            // marked to restore and whose type can contain emoticons.
            for (IOSContentInformation contentInfo : iosContentList) {
                if (contentInfo.mustRestore() && contentInfo.getContentType().canContainEmoticons()) {
                    docomoKddiResIds.add(R.string.docomo_kddi_only_supported_emoticons);
                    break;
                }
            }
        }

        if (!showDocomoKddiContentDialog) {
            return docomoKddiResIds;
        }

        // Docomo-only entries follow the emoticon entry, so a KDDI model gets at most that one id.
        // For example, a Docomo model restoring calendar and contacts, where one of them can
        // contain emoticons, gets three ids: emoticons, message/calendar, contacts.
        if (isDocomoModel) {

            // Conversations and calendar share one string, which is added once even when both are
            // restored.
            if (isRestricted(contentTypeList, Content.CONVERSATIONS) || isRestricted(contentTypeList, Content.CALENDAR)) {
                docomoKddiResIds.add(R.string.docomo_msg_cal_content);
            }

            if (isRestricted(contentTypeList, Content.CONTACTS)) {
                docomoKddiResIds.add(R.string.docomo_contacts_transfer);
            }
        }

        return docomoKddiResIds;
    }

    /**
     * Content absent from the list counts as not restricted; the result is true only when it is
     * present and marked to restore.
     */
    private static boolean isRestricted(IOSContentTypeList contentTypeList, Content contentType) {
        return contentTypeList.get(contentType) != null && contentTypeList.get(contentType).mustRestore();
    }
}
