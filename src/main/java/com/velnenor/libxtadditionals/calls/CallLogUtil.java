package com.velnenor.libxtadditionals.calls;

import android.net.Uri;
import android.provider.CallLog;

import com.velnenor.libxtadditionals.DataRow;

/**
 * Converts call rows in both directions between the CallLog provider's column names and numeric
 * values and the libxt names and string values.
 */
public class CallLogUtil {
    /**
     * The file name for the CallLog file which will be exported.
     */
    public static final String CALL_LOG_FILE_NAME = "call_log.xml";

    private static final String LIBXT_COLUMN_DATE = "timestamp";

    private static final String LIBXT_COLUMN_NUMBER = "address";

    private static final String LIBXT_CALL_TYPE_OUTGOING = "outgoing";

    private static final String LIBXT_CALL_TYPE_INCOMING = "incoming";

    private static final String LIBXT_CALL_TYPE_BLOCKED = "blocked";

    private static final String LIBXT_CALL_TYPE_REJECTED = "rejected";

    private static final String LIBXT_CALL_TYPE_MISSED = "missed";

    private static final String LIBXT_CALL_TYPE_VOICE_MAIL = "voicemail";

    private static final int DEFAULT_TYPE_VALUE = 0;

    private static final int DEFAULT_DURATION_VALUE = 0;

    // libxt receives Duration values as milliseconds but CallLog DB uses seconds, so converting
    // to seconds first then saving it to the db
    private static final int LIBXT_DURATION_CONVERSION_RATE = 1000;

    private CallLogUtil() {
    }

    /**
     * Returns the {@link android.provider.CallLog.Calls#CONTENT_URI} regardless of the table name
     * passed in as parameter.
     */
    public static Uri getCallLogUriForTable(String tableName) {
        return CallLog.Calls.CONTENT_URI;
    }

    /**
     * Prepares the {@code dataRow} to be passed to libxt for further export.
     */
    public static DataRow prepareForExtraction(DataRow dataRow) {

        // The same DataRow is modified in place and returned.
        renameColumnName(dataRow, CallLog.Calls.NUMBER, LIBXT_COLUMN_NUMBER);
        renameColumnName(dataRow, CallLog.Calls.DATE, LIBXT_COLUMN_DATE);

        // Normalize the value of {@value CallLog.Calls#DURATION} column
        String duration = dataRow.get(CallLog.Calls.DURATION);
        // A missing duration becomes 0. Seconds are scaled to milliseconds, so "75" becomes
        // "75000".
        duration = String.valueOf(
                (duration == null ? DEFAULT_DURATION_VALUE : Integer.valueOf(duration))
                        * LIBXT_DURATION_CONVERSION_RATE);
        dataRow.put(CallLog.Calls.DURATION, duration);

        // Normalize the value of {@link CallLog.Calls#TYPE} column
        String type = dataRow.get(CallLog.Calls.TYPE);
        // A missing type becomes 0, which, like any unrecognised code, ends up as "incoming".
        final int callLogType = type == null ? DEFAULT_TYPE_VALUE : Integer.valueOf(type);
        switch (callLogType) {
            case CallLog.Calls.OUTGOING_TYPE:
                type = LIBXT_CALL_TYPE_OUTGOING;
                break;
            case CallLog.Calls.MISSED_TYPE:
                type = LIBXT_CALL_TYPE_MISSED;
                break;
            case CallLog.Calls.VOICEMAIL_TYPE:
                type = LIBXT_CALL_TYPE_VOICE_MAIL;
                break;

            case CallLog.Calls.REJECTED_TYPE:
                type = LIBXT_CALL_TYPE_REJECTED;
                break;

            case CallLog.Calls.BLOCKED_TYPE:
                type = LIBXT_CALL_TYPE_BLOCKED;
                break;
            // Incoming falls through to default, so known incoming calls and unknown codes map to
            // the same string.
            case CallLog.Calls.INCOMING_TYPE:

            default:
                type = LIBXT_CALL_TYPE_INCOMING;
                break;
        }

        dataRow.put(CallLog.Calls.TYPE, type);

        return dataRow;
    }

    /**
     * Prepares the {@code dataRow} to be passed to the native CallLog Provider.
     */
    public static DataRow prepareForImport(DataRow dataRow) {

        // These renames undo the ones in prepareForExtraction.
        renameColumnName(dataRow, LIBXT_COLUMN_NUMBER, CallLog.Calls.NUMBER);
        renameColumnName(dataRow, LIBXT_COLUMN_DATE, CallLog.Calls.DATE);

        // Normalize the value of {@value CallLog.Calls#DURATION} column
        String durationString = dataRow.get(CallLog.Calls.DURATION);
        int durationValue = (durationString == null || durationString.isEmpty())
                ? DEFAULT_DURATION_VALUE : Integer.valueOf(durationString);
        // Integer division truncates. For example, "75999" milliseconds becomes "75" seconds, so a
        // round trip keeps whole seconds only.
        durationValue = durationValue / LIBXT_DURATION_CONVERSION_RATE;
        durationString = String.valueOf(durationValue);
        dataRow.put(CallLog.Calls.DURATION, durationString);

        // Normalize the value of {@link CallLog.Calls#TYPE} column
        String typeString = dataRow.get(CallLog.Calls.TYPE);
        // Any type string not listed below is imported as an incoming call.
        int typeValue = CallLog.Calls.INCOMING_TYPE;
        switch (typeString == null ? LIBXT_CALL_TYPE_INCOMING : typeString) {
            case LIBXT_CALL_TYPE_OUTGOING:
                typeValue = CallLog.Calls.OUTGOING_TYPE;
                break;
            case LIBXT_CALL_TYPE_MISSED:
                typeValue = CallLog.Calls.MISSED_TYPE;
                break;
            case LIBXT_CALL_TYPE_VOICE_MAIL:
                typeValue = CallLog.Calls.VOICEMAIL_TYPE;
                break;
            case LIBXT_CALL_TYPE_REJECTED:
                typeValue = CallLog.Calls.REJECTED_TYPE;
                break;
            case LIBXT_CALL_TYPE_BLOCKED:
                typeValue = CallLog.Calls.BLOCKED_TYPE;
                break;
            case LIBXT_CALL_TYPE_INCOMING:
            default:
                typeValue = CallLog.Calls.INCOMING_TYPE;
                break;
        }
        typeString = String.valueOf(typeValue);
        dataRow.put(CallLog.Calls.TYPE, typeString);

        return dataRow;
    }

    /**
     * Renames a key in the {@code dataRow} corresponding to old key name and adds the same new key
     * with same old values to it.
     */
    public static void renameColumnName(DataRow dataRow, String oldColumnName, String newColumnName) {
        // The new key is written before the old one is removed. Passing the same name for both
        // would therefore delete the column.
        dataRow.put(newColumnName, dataRow.get(oldColumnName));
        dataRow.remove(oldColumnName);
    }
}
