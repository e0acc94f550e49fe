/*
 * Names the blocked-numbers table and its two columns for the importer's row-reading, matching and
 * insert helpers.
 */
package com.velnenor.libxtadditionals.blockednumbers;

import com.velnenor.libxtadditionals.DataTable;

public enum BlockedNumbersDataTable implements DataTable {
    BLOCKED("blocked", new String[] {
            "original_number",
            "e164_number"
    });

    private final String mTableName;

    private final String[] mColumns;

    BlockedNumbersDataTable(String tableName, String[] columns) {
        mTableName = tableName;
        mColumns = columns;
    }

    @Override
    public String getTableName() {
        return mTableName;
    }

    @Override
    public String[] getColumns() {
        // Returns the shared array itself, so writing into it changes the columns every later
        // caller sees.
        return mColumns;
    }
}
