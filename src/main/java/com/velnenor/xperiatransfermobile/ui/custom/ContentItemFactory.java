package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentItemHandler;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.applications.ApplicationHandler;
import com.velnenor.xperiatransfermobile.util.TransferLog;

/**
 * Factory class for handlers and fragments for different content items.
 */
public class ContentItemFactory {

    /**
     * Retrieves a content item handler depending on which content that is selected.
     *
     * @param context
     *            context invoking the call.
     * @param content
     *            specific content chosen.
     *
     * @return handler for the selected content.
     */
    public static @Nullable ContentItemHandler getContentHandler(@NonNull Context context,
            @NonNull Content content) {
        ContentItemHandler handler;
        // Only APPLICATION_DATA has a handler. Every other content logs and returns null, so
        // callers must check for null.
        if (content == Content.APPLICATION_DATA) {
            handler = ApplicationHandler.getInstance(context);
        } else {
            handler = null;
            TransferLog.d("No content handler available for " + content);
        }
        return handler;
    }

    /**
     * Retrieves a list fragment depending on the content selected.
     *
     * @param selectedContent
     *            from the overview.
     *
     * @return a fragment of a content item list.
     */
    public static @Nullable IContentItemListFragment getFragment(@NonNull Content selectedContent) {
        IContentItemListFragment fragment;
        // Same rule as getContentHandler: only APPLICATION_DATA gets a fragment, a new instance on
        // each call; any other content returns null.
        if (selectedContent == Content.APPLICATION_DATA) {
            fragment = AppListFragment.newInstance();
        } else {
            fragment = null;
            TransferLog.d("No content handler available for " + selectedContent);
        }
        return fragment;
    }

}
