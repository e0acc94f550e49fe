package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.res.Resources;

import com.velnenor.xperiatransfermobile.content.ContentItemInformation;

import java.util.List;

/**
 * Interface that defines a fragment that corresponds to a specific content item that can be chosen
 * to transfer.
 */
public interface IContentItemListFragment {

    /**
     * Sets all content items to the specific selection state depending on the boolean variable
     * that is provided.
     *
     * @param value
     *            true if all content items should be selected or false if not.
     */
    void setSelectionStateOnAll(boolean value);

    /**
     * Is used to populate the list with content items, both used by sender and receiver.
     *
     * @param res resources used for icon resizing
     * @param items
     *            the list of content items.
     * @param listener
     *            the listener which tell that we have resized everything.
     */
    void addContentItems(Resources res, List<ContentItemInformation> items,
            AddContentItemsListener listener);

    /**
     * Is used to check if a specific implementation is used by the sender role or receiver
     * role.
     *
     * @param isSender
     *            true if the content item is sent from this device, false if received by this
     *            device.
     */
    void setIsSender(boolean isSender);

    /**
     * AppListFragment calls this from the icon resize callback, after its items are added and only
     * when an application handler exists. Otherwise it is never called.
     */
    interface AddContentItemsListener {
        void contentItemsAdded();
    }

}
