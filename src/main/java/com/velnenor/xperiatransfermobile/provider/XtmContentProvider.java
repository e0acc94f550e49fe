/*
 * Serves a single-row, read-only cursor that reports transfer capabilities and status to other
 * apps. query builds the row column by column in the order the caller's projection gives. Each
 * value is read fresh from AppConfig, AppPreferences or an SD card check on every call. getType,
 * insert, delete and update all throw UnsupportedOperationException, so query is the only usable
 * operation.
 */
package com.velnenor.xperiatransfermobile.provider;

import com.velnenor.xperiatransfermobile.util.sdcard.SdCardStateCheck;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.velnenor.xperiatransfermobile.util.AppConfig;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * A ContentProvider allowing access to data from XTM to other applications.
 */
public class XtmContentProvider extends ContentProvider {
    /**
     * Nothing is set up here because query reads all of its values lazily, through getContext(),
     * at call time.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("XTM provider does not support getType");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("XTM provider does not support insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("XTM provider does not support delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("XTM provider does not support update");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // A null or empty projection gives a null cursor rather than an empty one, so callers must
        // name the columns they want.
        if (projection == null || projection.length == 0) {
            return null;
        }
        int length = projection.length;
        String[] columns = new String[length];
        Object[] values = new Object[length];
        // columns[i] and values[i] stay index-aligned with projection[i], so the row's column
        // order is exactly the order the caller requested.
        for (int i = 0; i < length; i++) {
            switch (projection[i]) {
                case "version":
                    columns[i] = "version";
                    values[i] = 1;
                    break;
                case "available_transfer_types":
                    columns[i] = "available_transfer_types";
                    // Bit flags of the transfer types available on this device
                    int availableTypes = 0;
                    // For example, with only Wi-Fi Direct and WPS supported the value is 1 | 8 =
                    // 9.
                    if (AppConfig.wifiDirectSupported) {
                        availableTypes |= 1;
                    }
                    if (AppConfig.lanSupported) {
                        availableTypes |= 2;
                    }
                    if (AppConfig.wpsDisplaySupported) {
                        availableTypes |= 4;
                    }
                    if (AppConfig.wpsSupported) {
                        availableTypes |= 8;
                    }
                    values[i] = availableTypes;
                    break;
                case "receiver_transfer_status":
                    columns[i] = "receiver_transfer_status";
                    // The sender and receiver statuses are whatever AppPreferences last stored,
                    // read at the time of the query.
                    values[i] = AppPreferences.getLatestReceiverTransferStatus(getContext());
                    break;
                case "sender_transfer_status":
                    columns[i] = "sender_transfer_status";
                    values[i] = AppPreferences.getLatestSenderTransferStatus(getContext());
                    break;
                case "sd_card_backup_found":
                    columns[i] = "sd_card_backup_found";
                    // The value is true only when the check reports BACKUP_PRESENT_ON_SD_CARD;
                    // every other state gives false.
                    boolean found = SdCardStateCheck.checkSdCardState(getContext()) ==
                            SdCardStateCheck.SdCardState.BACKUP_PRESENT_ON_SD_CARD;
                    values[i] = found;
                    break;
                // An unrecognised name still gets a column, and its value is left null, so the
                // cursor always has projection.length columns.
                default:
                    columns[i] = projection[i];
                    break;
            }
        }
        // Exactly one row is added; uri, selection, selectionArgs and sortOrder play no part in
        // the result.
        MatrixCursor cursor = new MatrixCursor(columns, length);
        cursor.addRow(values);
        return cursor;
    }
}
