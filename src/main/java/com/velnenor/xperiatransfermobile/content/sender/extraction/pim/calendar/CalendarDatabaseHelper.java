/*
 * Picks, from the manufacturer that DeviceManager reports, a selection string and a matching
 * argument array that limit calendar rows by account. Both getters switch on the same value, so
 * callers should take the two from one device: each ? in the string is bound, in order, to the
 * element at the same position of the array. Manufacturers with no selection of their own share
 * COMMON_SELECTION.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.calendar;

import com.velnenor.xperiatransfermobile.util.DeviceManager;

public class CalendarDatabaseHelper {

    private static final String SAMSUNG_SELECTION = "account_type =  ?";
    /**
     * Matches any of four account names together with one account type. The five ? marks take
     * SONY_SELECTION_ARGS in order, so the first four strings are names and LOCAL is the type.
     */
    private static final String SONY_SELECTION = "(account_name = ? OR "
            + "account_name = ? OR account_name = ? OR account_name =? ) "
            + "AND account_type = ?";
    private static final String COMMON_SELECTION =
            "account_name =  ? AND account_type = ?";

    private static final String[] SAMSUNG_SELECTION_ARGS = {
            "LOCAL"
    };
    private static final String[] SONY_SELECTION_ARGS = {
            "SYNCML-ORPHANED", "SYNCML_ORPHANED", "PC Sync", "XPERIA-TRANSFER", "LOCAL"
    };

    /**
     * Fills the two marks of COMMON_SELECTION: first the account name, then the account type.
     */
    private static final String[] LG_SELECTION_ARGS = {
            "Phone", "com.lge.sync"
    };

    private static final String[] MOTOROLA_SELECTION_ARGS = {
            "local@phone", "LOCAL"
    };

    public static String getSelection() {
        String selection;
        switch (DeviceManager.getManufacturer()) {
            case SAMSUNG:
                selection = SAMSUNG_SELECTION;
                break;
            case SONY:
                selection = SONY_SELECTION;
                break;
            default:
                selection = COMMON_SELECTION;
        }
        return selection;
    }

    public static String[] getSelectionArgs() {
        String[] selectionArgs;
        switch (DeviceManager.getManufacturer()) {
            case SAMSUNG:
                selectionArgs = SAMSUNG_SELECTION_ARGS;
                break;
            case SONY:
                selectionArgs = SONY_SELECTION_ARGS;
                break;
            case LG:
                selectionArgs = LG_SELECTION_ARGS;
                break;
            case MOTOROLA:
                selectionArgs = MOTOROLA_SELECTION_ARGS;
                break;
            default:
                selectionArgs = null;
        }
        // This is the static array itself, not a copy, so a caller that writes into it changes
        // what every later call returns.
        return selectionArgs;
    }
}
