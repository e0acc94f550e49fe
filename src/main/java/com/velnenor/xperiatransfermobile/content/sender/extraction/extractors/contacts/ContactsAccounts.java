/*
 * Chooses a selection string and an array of values for its ? placeholders, based on the
 * manufacturer DeviceManager reports; both are used together when querying the contacts store.
 * Every selection keeps only rows with deleted = 0. Most also accept rows whose account name and
 * type are both NULL, so contacts stored without an account are included. Where name and type
 * placeholders come in pairs, the array is read as alternating account names and types.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.extractors.contacts;

import com.velnenor.xperiatransfermobile.util.DeviceManager;

/**
 * Utility class for getting account names and selection string to be used when querying the contacts
 * store.
 *
 */
public class ContactsAccounts {

    /**
     * Fills the four placeholders of the default selection as two name/type pairs; for example,
     * account_name Phone contacts is matched with the type that follows it.
     */
    private static final String[] sonyAccounts = new String[]{
            "Phone contacts", "com.sonyericsson.localcontacts", "Phone", "Local Phone Account"
    };
    /**
     * The first pair uses the same string as both name and type.
     */
    private static final String[] samsungAccounts =
            new String[]{"vnd.sec.contact.phone", "vnd.sec.contact.phone", "PHONE",
                    "com.android.localphone"};
    private static final String[] lgAccounts = new String[]{
            "Phone", "com.lge.sync", "LG PC Suite", "com.mobileleader.sync"
    };
    private static final String[] motorolaAccounts = new String[]{
            "com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE"
    };
    private static final String[] huaweiAccounts = new String[]{
            "Phone", "com.android.huawei.phone"
    };
    private static final String[] htcAccounts = new String[]{
            "pcsc", "com.htc.android.pcsc"
    };

    /**
     * Returns account selection.
     * @return account selection
     */
    public static String getAccountSelection() {

        String accountFilter;

        switch (DeviceManager.getManufacturer()) {
            case LG:
                // The outer parentheses group both account pairs and the NULL-account alternative,
                // so the deleted = 0 filter applies to all of them.
                accountFilter = "deleted = 0  AND (((account_name = ? AND account_type =  ?) OR "
                        + "(account_name = ? AND account_type =  ?)) OR (account_name IS NULL AND "
                        + "account_type IS NULL ))";
                break;
            case SAMSUNG:
                accountFilter = "deleted = 0  AND (((account_name = ? AND account_type =  ?) OR "
                        + "(account_name = ? AND account_type =  ?)) OR (account_name IS NULL AND "
                        + "account_type IS NULL ))";
                break;
            case HUAWEI:
                // There is no NULL-account alternative here, so only the one named account is
                // taken.
                accountFilter = "deleted = 0  AND (account_name = ? AND account_type =  ?)";
                break;
            case MOTOROLA:
                // Only account_type is bound, so the single-entry array supplies a type and any
                // account name of that type matches.
                accountFilter = "deleted = 0  AND ((account_name IS NULL AND account_type IS "
                        + "NULL ) OR account_type =  ?)";
                break;
            case HTC:
            case SONY:
            default:
                accountFilter = "deleted = 0  AND ((account_name = ? AND account_type =  ?) OR "
                        + "(account_name = ? AND account_type =  ?) OR (account_name IS NULL AND "
                        + "account_type IS NULL ))";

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
            case LG:
                accountNames = lgAccounts;
                break;
            case MOTOROLA:
                accountNames = motorolaAccounts;
                break;
            case HUAWEI:
                accountNames = huaweiAccounts;
                break;
            case HTC:
                accountNames = htcAccounts;
                break;
            case SAMSUNG:
                accountNames = samsungAccounts;
                break;
            case SONY:
                accountNames = sonyAccounts;
                break;
            default:
                // Manufacturers not listed get null values.
                accountNames = null;

        }

        return accountNames;
    }
}
