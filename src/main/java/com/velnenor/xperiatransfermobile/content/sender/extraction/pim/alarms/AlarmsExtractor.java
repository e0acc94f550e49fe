/*
 * Extracts alarm content for transfer by plugging an alarms-specific library extractor into the
 * shared PIM extraction flow, tagged with the alarms content type and given the encryption and
 * count passed in.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.alarms;

import android.content.Context;

import com.velnenor.libxtadditionals.alarms.AlarmsContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;

public class AlarmsExtractor extends PimExtractor {

    public AlarmsExtractor(Context context, AppEncryption encryption, int count) {
        super(context, ContentType2.ALARMS, encryption, count);
    }

    @Override
    protected ContentExtractor createExtractor() {
        // Built once and cached in the inherited field, so repeated calls return the same
        // extractor.
        if (extractor == null) {
            extractor = new AlarmsContentExtractor();
        }
        return extractor;
    }
}
