/*
 * Provides the calendar extractor for the shared PIM extraction flow, tagged as calendar content.
 * The native calendar extractor is built from the manufacturer-specific account selection and
 * values.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.extractors.calendar;

import android.content.Context;

import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;

/**
 * Extractor for the calendar store.
 *
 */
public class CalendarExtractor extends PimExtractor {

    /**
     * Creates new {@code CalendarExtractor} instance.
     * @param context context
     * @param appEncryption encryption
     * @param preExtractFileProcessor file processor
     */
    public CalendarExtractor(Context context, AppEncryption appEncryption,
            int preExtractFileProcessor) {
        super(context, ContentType2.CALENDAR, appEncryption, preExtractFileProcessor);
    }

    @Override
    protected ContentExtractor createExtractor() {
        // Built on the first call and kept in the inherited field, so later calls return the same
        // instance and the selection and account names are read only once.
        if (extractor == null) {
            extractor = ContentExtractor.createCalendarExtractor(
                    CalendarAccounts.getAccountSelection(),
                    CalendarAccounts.getAccountNames());
        }

        return extractor;
    }
}
