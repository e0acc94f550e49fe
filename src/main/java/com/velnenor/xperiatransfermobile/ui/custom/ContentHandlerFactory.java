package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;

import com.velnenor.xperiatransfermobile.content.ContentGroup;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps.ApplicationSource;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Factory class for getting content group handler implementations and
 * implementation specific {@link ContentListCallbacks} implementation.
 *
 */
public class ContentHandlerFactory {

    /**
     * Get the {@link ContentGroup} implementation for the enumerated type.
     *
     * @param context the context to use for the implementation
     * @param type the type to get implementation for.
     * @return the {@link ContentGroup} implementation or null
     */
    public static ContentGroup createContentHandler(final Context context, final ContentType2 type) {
        // Only application data has a handler.
        if (type == ContentType2.APPLICATION_DATA) {
            return ApplicationSource.getInstance(context);
        } else {
            // Every other type, null included, is logged and gives null, so callers must check the
            // result.
            TransferLogger.debug("No content handler available for " + type);
            return null;
        }
    }

    /**
     * Return an instance of the {@link ContentListCallbacks} associated with the content type.
     *
     * @param type the type to get implementation for.
     * @return the {@link ContentListCallbacks} implementation or null
     */
    public static ContentListCallbacks getContentAdapter(final ContentType2 type) {
        // Stays null unless the type is application data.
        ContentListCallbacks callbacks = null;
        if (type == ContentType2.APPLICATION_DATA) {
            // A new fragment is built on each call; nothing is cached here.
            callbacks = ContentListFragment.newInstance();
        } else {
            // Other types are only logged, and null is returned.
            TransferLogger.debug("No content handler available for " + type);
        }
        return callbacks;
    }

}
