/*
 * Gives the shared PIM extraction flow the home screen layout content type, backed by a
 * HomeLayoutExtractor that is created on first use and given this app's ShortcutIconProvider class
 * name.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.home;

import android.content.Context;

import com.velnenor.libxtadditionals.home.HomeLayoutExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;

/**
 * Extractor for home screen layout content.
 */
public class HomeExtractor extends PimExtractor {

    /**
     * Construct a new home screen layout extractor.
     *
     * @param context the context.
     */
    public HomeExtractor(Context context, Encryption encryption, int contentId) {
        // The context, encryption and contentId go straight to the base class along with
        // Content.HOME_SCREEN_LAYOUT.
        super(context, Content.HOME_SCREEN_LAYOUT, encryption, contentId);
    }

    @Override
    protected ContentExtractor getContentExtractor() {
        // Built once on the first request and then reused through the inherited mContentExtractor
        // field, so every caller gets the same extractor.
        if (null == mContentExtractor) {
            mContentExtractor = new HomeLayoutExtractor(
                    "com.velnenor.xperiatransfermobile.ShortcutIconProvider", true);
        }
        return mContentExtractor;
    }
}
