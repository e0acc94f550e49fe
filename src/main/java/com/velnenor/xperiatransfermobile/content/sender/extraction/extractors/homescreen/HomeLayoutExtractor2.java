package com.velnenor.xperiatransfermobile.content.sender.extraction.extractors.homescreen;

import android.content.Context;

import com.velnenor.libxtadditionals.home.HomeLayoutExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;

/**
 * Class for extraction of the screen/widget layout of the home screen
 *
 */
public class HomeLayoutExtractor2 extends PimExtractor {

    /**
     * Home screen layout extractor constructor.
     * @param context the application context
     * @param appEncryption application encryption
     * @param preExtractFileProcessor file processor
     */
    public HomeLayoutExtractor2(Context context, AppEncryption appEncryption,
            int preExtractFileProcessor) {
        super(context, ContentType2.HOME_SCREEN_LAYOUT, appEncryption, preExtractFileProcessor);
    }

    @Override
    protected ContentExtractor createExtractor() {
        if (extractor == null) {
            // Created once and cached, so later calls return the same instance built with these
            // same arguments.
            extractor = new HomeLayoutExtractor(
                    "com.velnenor.xperiatransfermobile.ShortcutIconProvider", true);
        }
        return extractor;
    }
}
