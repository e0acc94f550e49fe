/*
 * Imports alarm rows read from a document into the alarms content provider, skipping rows that
 * already exist there. getDataTables must run before startImport so the row list is filled.
 * startImport walks the rows, inserts the new ones and reports one unit of progress per row,
 * stopping early if cancelled. If any inserted row was enabled, a broadcast goes to the organizer
 * package's alarm receiver after the import finishes or is cancelled.
 */
package com.velnenor.libxtadditionals.alarms;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.velnenor.libxtadditionals.DataRow;
import com.velnenor.libxtadditionals.DatabaseContentImporter;
import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibOperationListener;

import java.util.List;

import org.w3c.dom.Document;

public class AlarmsImporter extends DatabaseContentImporter {

    private static final String CLASS_NAME = "com.sonyericsson.alarm.AlarmReceiver";
    private static final String PACKAGE_NAME = "com.sonyericsson.organizer";
    private static final String ALARM_ENABLED = "1";
    private static final String RESTORE_ALARMS_COMPLETES_INTENT = "com.sonyericsson.vendor.backuprestore.intent.ACTION_RESTORE_APP_COMPLETE";
    private static final String RESTORE_COMPLETE_APPLICATION = "com.sonyericsson.vendor.backuprestore.intent.PACKAGE_NAME";

    /**
     * Filled by getDataTables; startImport reports failure while it is still null.
     */
    private List<DataRow> mAlarms;
    /**
     * Set once any newly inserted row has enabled equal to "1" and never reset, so a single
     * enabled new alarm triggers the refresh.
     */
    private boolean mIsSomeAlarmEnabled;

    public AlarmsImporter(Encryption encryption, LibOperationListener importListener) {
        super(encryption, importListener);
    }

    @Override
    protected void getDataTables(Document document) {
        mAlarms = getDataRows(document, AlarmsDataTable.ALARMS);
    }

    @Override
    protected void startImport() {
        if (mAlarms == null) {
            LibLog.e("List of Alarms is empty.");
            importFinished(false);
        } else {
            // Existing rows are fetched once, before the loop, and each incoming row is checked
            // against that list.
            List<DataRow> existingAlarms = getExistingRows(AlarmsDataTable.ALARMS);
            for (DataRow alarm : mAlarms) {
                if (mIsCancelled) {
                    LibLog.d("Import of alarms is cancelled");
                    importCancelled();
                    // Rows inserted before the cancellation may be enabled, so the refresh still
                    // runs.
                    refreshSystemAlarmsIfNeeded();
                    return;
                }
                if (!isExistingRow(alarm, existingAlarms, AlarmsDataTable.ALARMS)) {
                    if (!mIsSomeAlarmEnabled && isAlarmEnabled(alarm)) {
                        mIsSomeAlarmEnabled = true;
                    }
                    insert(alarm, AlarmsDataTable.ALARMS);
                }
                // Progress advances for every row, including duplicates that were skipped, so it
                // adds up to the row count.
                mImportListener.onOperationProgress(1);
            }

            LibLog.i("Import of Alarms is completed.");
            importFinished(true);
            // The broadcast is sent only after listeners have been told the import finished.
            refreshSystemAlarmsIfNeeded();
        }
    }

    @Override
    protected Uri getUriForTable(String currentTable) {
        return AlarmsUtil.getAlarmUriForTable(currentTable);
    }

    private boolean isAlarmEnabled(DataRow alarmRow) {
        // Comparing from the constant gives false, not an exception, when the enabled value is
        // null.
        return ALARM_ENABLED.equals(alarmRow.get("enabled"));
    }

    private void refreshSystemAlarmsIfNeeded() {
        if (mIsSomeAlarmEnabled) {
            refreshSystemAlarms();
        }
    }

    /**
     * Sends an explicit broadcast to the alarm receiver of the com.sonyericsson.organizer package, telling it that
     * the restore of that package is complete.
     */
    private void refreshSystemAlarms() {
        LibLog.i("Refreshing system alarms");
        ComponentName alarmsComponent = new ComponentName(PACKAGE_NAME, CLASS_NAME);
        Intent notifyIntent = new Intent(RESTORE_ALARMS_COMPLETES_INTENT);
        notifyIntent.setComponent(alarmsComponent);
        notifyIntent.putExtra(RESTORE_COMPLETE_APPLICATION, PACKAGE_NAME);
        mContext.sendBroadcast(notifyIntent);
    }
}
