/*
 * Describes the single alarms table as a DataTable, holding its table name and ordered column
 * names, which are fixed at construction and returned by the two getters.
 */
package com.velnenor.libxtadditionals.alarms;

import com.velnenor.libxtadditionals.DataTable;

/**
 * Enum for alarms data tables that contains table name and columns.
 */
public enum AlarmsDataTable implements DataTable {
    ALARMS("alarm", new String[]{"_id", "hour", "minutes", "daysofweek", "alarmtime", "enabled", "vibrate",
        "message", "alert", "volume", "snoozetime", "mute", "volumesetting",
        "silentmode", "keybehaviour", "autosilenttime", "smartintervalminutes",
        "smartenabled", "deleteafteruse", "increasingvolume", "status", "alerttype"});

    private final String mTableName;
    private final String[] mColumns;

    private AlarmsDataTable(String tableName, String... columns) {
        mTableName = tableName;
        // The array is kept and returned as is, so a change made to what getColumns returns is
        // seen by every later caller.
        mColumns = columns;
    }

    @Override
    public String getTableName() {
        return mTableName;
    }

    @Override
    public String[] getColumns() {
        return mColumns;
    }
}
