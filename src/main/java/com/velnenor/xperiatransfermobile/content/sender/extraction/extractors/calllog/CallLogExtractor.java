package com.velnenor.xperiatransfermobile.content.sender.extraction.extractors.calllog;

import android.content.Context;

import com.velnenor.libxtadditionals.calls.CallLogContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;

/**
 * Class for getting call log content.
 *
 */
public class CallLogExtractor extends PimExtractor {

    /**
     * Call log extractor constructor.
     * @param context the application context
     * @param appEncryption application encryption
     * @param preExtractFileProcessor file processor
     */
    public CallLogExtractor(Context context, AppEncryption appEncryption,
            int preExtractFileProcessor) {
        super(context, ContentType2.CALL_LOG, appEncryption, preExtractFileProcessor);
    }

    @Override
    protected ContentExtractor createExtractor() {
        // Created on first call and cached, so every later call returns the same instance.
        if (extractor == null) {
            // Unlike the calendar and contacts extractors, no account selection or account names
            // are applied.
            extractor = new CallLogContentExtractor(context);
        }
        return extractor;
    }


}
