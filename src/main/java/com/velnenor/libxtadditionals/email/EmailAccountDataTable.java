/*
 * Lists, for each e-mail provider table that is backed up, its table name and the columns read
 * from it. The first constructor argument is the name, and the remaining varargs are the columns
 * in order.
 */
package com.velnenor.libxtadditionals.email;

import com.velnenor.libxtadditionals.DataTable;

/**
 * The e-mail provider tables of an account and their transferred columns.
 */
public enum EmailAccountDataTable implements DataTable {
    /**
     * Every table here lists "_id" as its first column.
     */
    ACCOUNT("account", "_id", "displayName", "emailAddress", "syncLookback", "syncInterval",
            "hostAuthKeyRecv", "hostAuthKeySend", "flags", "senderName", "ringtoneUri",
            "signature", "calendarSyncLookback", "privateKeyAlias", "signingAlgorithm",
            "encryptionAlgorithm"),
    HOST_AUTH("hostauth", "_id", "protocol", "address", "port", "flags", "login", "password",
            "domain", "certAlias"),
    SYNC_SCHEDULE("syncschedule", "_id", "accountId", "dayofweek", "ispeaktime",
            "peaktimestart", "peaktimeend", "syncinterval", "offsyncinterval"),
    AUTO_SYNC("autosync", "_id", "emailAddress", "flags"),
    QUICK_RESPONSE("quickresponse", "_id", "accountKey", "quickResponse");

    private final String mTableName;
    private final String[] mColumns;

    EmailAccountDataTable(String tableName, String... columns) {
        mTableName = tableName;
        mColumns = columns;
    }

    @Override
    public String getTableName() {
        return mTableName;
    }

    @Override
    public String[] getColumns() {
        // Returns the enum's own array, so all callers share it.
        return mColumns;
    }
}
