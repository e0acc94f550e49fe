/*
 * Provides the contacts extractor for the shared PIM extraction flow, tagged as contacts content.
 * Its native extractor filters the contacts store with the manufacturer-specific selection and
 * account values.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.extractors.contacts;

import android.content.Context;

import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;

/**
 * Content extractor for contacts.
 *
 */
public class ContactsExtractor extends PimExtractor {

    /**
     * Creates new {@code ContactsExtractor} instance.
     * @param context context
     * @param appEncryption encryption
     * @param preExtractFileProcessor file processor
     */
    public ContactsExtractor(Context context, AppEncryption appEncryption,
            int preExtractFileProcessor) {
        super(context, ContentType2.CONTACTS, appEncryption, preExtractFileProcessor);
    }

    @Override
    protected ContentExtractor createExtractor() {
        // Created once and cached in the inherited field; DeviceManager is queried only on that
        // first call, and later calls return the same extractor.
        if (extractor == null) {
            extractor = ContentExtractor.createContactsExtractor(
                    ContactsAccounts.getAccountSelection(),
                    ContactsAccounts.getAccountNames());
        }
        return extractor;
    }
}
