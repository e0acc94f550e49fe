package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.calls;

import android.content.Context;

import com.velnenor.libxtadditionals.calls.CallLogContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;

/**
 * Class implementation of the PIM type Call Logs.
 */
public class CallLogsExtractor extends PimExtractor {

    /**
     * Creates a new CallLogsExtractor.
     * @param context    application context
     * @param encryption encryption description
     * @param transferId transferId
     */
    public CallLogsExtractor(final Context context,
                             final Encryption encryption,
                             int transferId) {
        super(context, Content.CALL_LOG, encryption, transferId);
    }

    @Override
    protected ContentExtractor getContentExtractor() {

        // Created on first use and then reused. Unlike calendar and contacts, call logs get no
        // manufacturer selection, only the inherited context.
        if (mContentExtractor == null) {
            mContentExtractor = new CallLogContentExtractor(mContext);
        }
        return mContentExtractor;

    }
}
