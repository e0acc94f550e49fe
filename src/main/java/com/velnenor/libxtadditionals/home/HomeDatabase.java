/*
 * Each constant pairs a table name with its ordered column names, which the constructor stores and
 * the two getters return. getColumns hands back the constant's own array, so a change a caller
 * makes to it is seen by every later caller.
 */
package com.velnenor.libxtadditionals.home;

/**
 * The home database class for accessing of used tables.
 */
public enum HomeDatabase {
    APPLICATION("application_table", new String[]{
            "_id",
            "page_index",
            "page_position",
            "name",
            "package_name",
            "intent",
            "page_view",
            "cellx",
            "celly",
            "spanx",
            "spany",
            "item_type"
    }),

    /**
     * Starts with folder_id instead of _id and has none of the page view, cell, span or item type
     * columns of the application table.
     */
    FOLDER("folders_table", new String[]{
            "folder_id",
            "page_index",
            "page_position",
            "name",
            "package_name",
            "intent"
    });

    private String mTableName;
    private String[] mColumns;

    HomeDatabase(String tableName, String[] columnsArray) {
        mTableName = tableName;
        mColumns = columnsArray;
    }

    /**
     * @return the database table's name
     */
    public String getTableName() {
        return mTableName;
    }

    /**
     * @return the database table's columns
     */
    public String[] getColumns() {
        return mColumns;
    }
}
