package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.contact;

import android.content.Context;

import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;

/**
 * Implements content extractor for the Contact.
 */
public class ContactExtractor extends PimExtractor {

    /**
     * Creates ContactExtractor.
     *
     * @param context    application context
     * @param encryption encryption security description
     * @param transferId transfer id this object is responsible for.
     */
    public ContactExtractor(Context context, Encryption encryption, int transferId) {
        super(context, Content.CONTACTS, encryption, transferId);
    }

    @Override
    protected ContentExtractor getContentExtractor() {
        // Created once and reused. Selection and args are fetched together on the first call, so
        // the placeholders and their values come from the same manufacturer branch.
        if (mContentExtractor == null) {

            mContentExtractor = ContentExtractor.createContactsExtractor(
                    ContactDatabaseHelper.getSelection(),
                    ContactDatabaseHelper.getSelectionArgs());

        }
        return mContentExtractor;
    }
}
