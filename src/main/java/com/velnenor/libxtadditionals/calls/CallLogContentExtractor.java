/*
 * Builds the call log part of a backup from the call log provider. When the blocked numbers
 * provider can be read, it also reads that provider. The nested extractor uses the same content
 * type and file name and is merged into the outer one, so its rows go to the same file under their
 * own row tag. Only call log rows pass through CallLogUtil.prepareForExtraction.
 */
package com.velnenor.libxtadditionals.calls;

import android.content.Context;
import android.net.Uri;

import com.velnenor.libxtadditionals.DataRow;
import com.velnenor.libxtadditionals.DatabaseContentExtractor;
import com.velnenor.libxtadditionals.blockednumbers.BlockedNumbersDataTable;
import com.velnenor.libxtadditionals.blockednumbers.BlockedNumbersUtil;

/**
 * Extracts the call log into call_log.xml, with the blocked numbers in the same file when their
 * provider can be read (CallLogImporter restores both).
 */
public class CallLogContentExtractor extends DatabaseContentExtractor {

    public CallLogContentExtractor(Context context) {
        super(ContentType.CallLog, CallLogUtil.CALL_LOG_FILE_NAME);
        // The access check runs once, at construction; without access the file holds call log rows
        // only.
        if (BlockedNumbersUtil.isBlockedNumbersProviderAccessible(context)) {
            mergeWith(new BlockedNumbersContentExtractor());
        }
    }

    @Override
    protected Uri getUriForTable(Context context, String tableName) {
        return CallLogUtil.getCallLogUriForTable(tableName);
    }

    @Override
    protected String getPrimaryRowTag() {
        return CallLogDataTable.CALL_LOG.getTableName();
    }

    @Override
    protected boolean extractTables(Context context) {
        return extractTable(context, CallLogDataTable.CALL_LOG);
    }

    @Override
    protected DataRow mapToTheLibXTMapping(DataRow row) {
        return CallLogUtil.prepareForExtraction(row);
    }

    /**
     * The blocked numbers rows, written into the call log's document.
     */
    private static class BlockedNumbersContentExtractor extends DatabaseContentExtractor {

        /**
         * Uses the call log file name and content type, the same as the outer extractor.
         */
        BlockedNumbersContentExtractor() {
            super(ContentType.CallLog, CallLogUtil.CALL_LOG_FILE_NAME);
        }

        @Override
        protected Uri getUriForTable(Context context, String tableName) {
            // Its table URIs come from the blocked numbers authority, not from the call log's.
            return BlockedNumbersUtil.getBlockedNumbersUriForTable(tableName);
        }

        @Override
        protected String getPrimaryRowTag() {
            return BlockedNumbersDataTable.BLOCKED.getTableName();
        }

        @Override
        protected boolean extractTables(Context context) {
            return extractTable(context, BlockedNumbersDataTable.BLOCKED);
        }
    }
}
