/*
 * Connects the organizer's alarm provider to the shared database extraction. Rows of the single
 * alarms table are read through URIs built by AlarmsUtil and written with that table's name as
 * their row tag.
 */
package com.velnenor.libxtadditionals.alarms;

import android.content.Context;
import android.net.Uri;

import com.velnenor.libxtadditionals.DatabaseContentExtractor;

/**
 * Extracts the organizer's alarms into alarms.xml (AlarmsImporter restores them).
 */
public class AlarmsContentExtractor extends DatabaseContentExtractor {

    public AlarmsContentExtractor() {
        super(ContentType.Other, "alarms.xml");
    }

    @Override
    protected Uri getUriForTable(Context context, String tableName) {
        return AlarmsUtil.getAlarmUriForTable(tableName);
    }

    @Override
    protected String getPrimaryRowTag() {
        return AlarmsDataTable.ALARMS.getTableName();
    }

    @Override
    protected boolean extractTables(Context context) {
        // Success is that of the one table read.
        return extractTable(context, AlarmsDataTable.ALARMS);
    }
}
