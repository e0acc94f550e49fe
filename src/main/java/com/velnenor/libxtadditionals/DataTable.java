package com.velnenor.libxtadditionals;

/**
 * A provider table: its name and the columns that are transferred.
 */
public interface DataTable {
    String getTableName();

    String[] getColumns();
}
