/*
 * Provides the email account extractor for the shared PIM extraction flow, tagged as email account
 * content. Unlike the contacts and calendar extractors, it takes no account selection.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.extractors.email;

import android.content.Context;

import com.velnenor.libxtadditionals.email.EmailAccountContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;

/**
 * Extractor for email accounts.
 *
 */
public class EmailExtractor extends PimExtractor {

    /**
     * Creates new {@code EmailExtractor} instance.
     * @param context context
     * @param appEncryption encryption
     * @param preExtractFileProcessor file processor
     */
    public EmailExtractor(Context context, AppEncryption appEncryption,
            int preExtractFileProcessor) {
        super(context, ContentType2.EMAIL_ACCOUNTS, appEncryption, preExtractFileProcessor);
    }

    @Override
    protected ContentExtractor createExtractor() {
        // Created on the first call and then reused from the inherited field, so repeated calls do
        // not build a new extractor.
        if (extractor == null) {
            extractor = new EmailAccountContentExtractor();
        }
        return extractor;
    }
}
