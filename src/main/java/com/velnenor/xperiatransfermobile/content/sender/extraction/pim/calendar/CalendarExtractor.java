/*
 * Supplies the calendar extractor for PimExtractor. It is built on first request from the
 * device-specific selection and arguments of CalendarDatabaseHelper, then cached in the inherited
 * mContentExtractor.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.calendar;

import android.content.Context;

import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;

/**
 * Implements content extractor for Calendar
 */
public class CalendarExtractor extends PimExtractor {

    public CalendarExtractor(Context context, Encryption encryption, int id) {
        super(context, Content.CALENDAR, encryption, id);
    }

    @Override
    protected ContentExtractor getContentExtractor() {
        if (mContentExtractor == null) {

            // Both helper calls run only on this first request, so the query filter stays fixed
            // for the life of this object.
            mContentExtractor = ContentExtractor.createCalendarExtractor(
                    CalendarDatabaseHelper.getSelection(),
                    CalendarDatabaseHelper.getSelectionArgs());

        }
        return mContentExtractor;
    }
}
