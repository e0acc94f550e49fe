/*
 * Gives the shared PIM extraction flow the email account content type, backed by an
 * EmailAccountContentExtractor that is created on first use.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.email;

import android.content.Context;

import com.velnenor.libxtadditionals.email.EmailAccountContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;

/**
 * Extractor for email account content.
 */
public class EmailAccountExtractor extends PimExtractor {

    public EmailAccountExtractor(Context context, Encryption encryption,
                                 int contentId) {
        // Passes Content.EMAIL_ACCOUNTS to the base class with the encryption and contentId as
        // given.
        super(context, Content.EMAIL_ACCOUNTS, encryption, contentId);
    }

    @Override
    protected ContentExtractor getContentExtractor() {
        // Creates the extractor only on the first call; later calls return the same instance kept
        // in the inherited field.
        if (mContentExtractor == null) {
            mContentExtractor = new EmailAccountContentExtractor();
        }
        return mContentExtractor;
    }
}
