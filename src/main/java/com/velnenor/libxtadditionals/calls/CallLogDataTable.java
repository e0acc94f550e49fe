/*
 * Names the call log table and its four columns, which CallLogImporter passes to the inherited
 * row-reading, duplicate-check and insert helpers.
 */
package com.velnenor.libxtadditionals.calls;

import com.velnenor.libxtadditionals.DataTable;

public enum CallLogDataTable implements DataTable {
    CALL_LOG("call", new String[] {
            "number",
            "duration",
            "date",
            "type"
    });

    private final String mTableName;

    private final String[] mColumns;

    CallLogDataTable(String tableName, String[] columns) {
        mTableName = tableName;
        mColumns = columns;
    }

    @Override
    public String getTableName() {
        return mTableName;
    }

    @Override
    public String[] getColumns() {
        // Hands out the shared array itself, not a copy.
        return mColumns;
    }
}
