/*
 * Chooses a selection string with ? placeholders and an array of values for them, based on the
 * manufacturer DeviceManager reports; both are used together when querying the calendar store.
 * Both methods switch on the same manufacturer so that the placeholder count lines up with the
 * array length.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.extractors.calendar;

import com.velnenor.xperiatransfermobile.util.DeviceManager;

/**
 * Utility class for getting account names and selection string to be used when querying the
 * calendar store.
 *
 */
public class CalendarAccounts {

    /**
     * Used with the selection that has four account_name placeholders and one account_type
     * placeholder: the first four entries fill the names and LOCAL fills the type.
     */
    private static final String[] sonyAccounts =
            new String[]{
                    "SYNCML-ORPHANED", "SYNCML_ORPHANED", "PC Sync", "XPERIA-TRANSFER",
                    "LOCAL"
            };
    private static final String[] samsungAccounts = new String[]{"LOCAL"
    };
    private static final String[] lgAccounts = new String[]{
            "Phone", "com.lge.sync"
    };
    private static final String[] motorolaAccounts = new String[]{
            "local@phone", "LOCAL"
    };

    /**
     * Returns account selection.
     * @return account selection
     */
    public static String getAccountSelection() {

        String accountFilter;

        switch (DeviceManager.getManufacturer()) {
            case SONY:
                accountFilter = "(account_name = ? OR account_name = ? "
                        + "OR account_name = ? OR account_name =? ) AND account_type = ?";
                break;
            case SAMSUNG:
                // One placeholder, filled by the single-entry array.
                accountFilter = "account_type =  ?";
                break;
            case LG:
            case HTC:
            case HUAWEI:
            case MOTOROLA:
            default:
                // Two placeholders, name then type, so a two-entry array fills account_name with
                // its first entry and account_type with its second.
                accountFilter = "account_name =  ? AND account_type = ?";

        }

        return accountFilter;
    }

    /**
     * Returns account names.
     * @return account names
     */
    public static String[] getAccountNames() {

        String[] accountNames;

        switch (DeviceManager.getManufacturer()) {
            case SAMSUNG:
                accountNames = samsungAccounts;
                break;
            case SONY:
                accountNames = sonyAccounts;
                break;
            case LG:
                accountNames = lgAccounts;
                break;
            case MOTOROLA:
                accountNames = motorolaAccounts;
                break;
            case HTC:
            case HUAWEI:
            default:
                // Manufacturers without a list get null instead of an array.
                accountNames = null;
        }

        return accountNames;
    }
}
