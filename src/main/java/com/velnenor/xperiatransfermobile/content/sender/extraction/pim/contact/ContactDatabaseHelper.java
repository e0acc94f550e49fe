/*
 * Picks, from the manufacturer that DeviceManager reports, a selection string and an argument
 * array. They limit contact rows to ones not flagged deleted that belong to a listed account or,
 * in every string but HUAWEI_SELECTION, to no account at all. getSelection and getSelectionArgs
 * switch on the same value and must be used together. Each ? in the chosen string is bound, in
 * order, to the element at the same position of the chosen array.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.pim.contact;

import com.velnenor.xperiatransfermobile.util.DeviceManager;

public class ContactDatabaseHelper {

    /**
     * Holds a single name and type pair, with no clause for rows without an account. It pairs with
     * the two elements of HUAWEI_SELECTION_ARGS.
     */
    private static final String HUAWEI_SELECTION = "deleted = 0  AND "
            + "(account_name = ? AND account_type =  ?)";
    /**
     * Matches either of two name and type pairs, or a row with both columns null.
     * SAMSUNG_SELECTION_ARGS fills the four marks as name, type, name, type, so its first pair
     * needs the same string in both columns.
     */
    private static final String SAMSUNG_SELECTION = "deleted = 0  AND "
            + "(((account_name = ? AND account_type =  ?) "
            + "OR (account_name = ? AND account_type =  ?)) "
            + "OR (account_name IS NULL AND account_type IS NULL ))";
    /**
     * Has the same text as SAMSUNG_SELECTION, kept as a separate constant. It is bound to
     * LG_SELECTION_ARGS, which is also ordered name, type, name, type.
     */
    private static final String LG_SELECTION = "deleted = 0  AND "
            + "(((account_name = ? AND account_type =  ?) "
            + "OR (account_name = ? AND account_type =  ?)) "
            + "OR (account_name IS NULL AND account_type IS NULL ))";
    /**
     * Matches rows with no account, or rows of one account type whatever their name. It takes the
     * single element of MOTOROLA_SELECTION_ARGS.
     */
    private static final String MOTOROLA_SELECTION = "deleted = 0  AND "
            + "((account_name IS NULL AND account_type IS NULL ) "
            + "OR account_type =  ?)";
    /**
     * Fallback with four marks, used for every manufacturer that getSelection does not name,
     * including the one paired with SONY_SELECTION_ARGS.
     */
    private static final String SELECTION = "deleted = 0  AND "
            + "((account_name = ? AND account_type =  ?) OR "
            + "(account_name = ? AND account_type =  ?) "
            + "OR (account_name IS NULL AND account_type IS NULL ))";
    private static final String SELECTION_ARGS = "(account_name = ? AND account_type =  ?)";
    private static final String NOT_DELETED = "deleted = 0 ";
    private static final String ACCOUNT_TYPE = "account_type =  ?";
    private static final String ACCOUNT_NAME = "account_name = ?";

    public static String getSelection() {
        String selection;
        switch (DeviceManager.getManufacturer()) {
            case LG:
                selection = LG_SELECTION;
                break;
            case MOTOROLA:
                selection = MOTOROLA_SELECTION;
                break;
            case SAMSUNG:
                selection = SAMSUNG_SELECTION;
                break;
            case HUAWEI:
                selection = HUAWEI_SELECTION;
                break;
            default:
                selection = SELECTION;
        }
        return selection;
    }

    /**
     * Returns the static array itself rather than a copy, so a caller that writes into it changes
     * later results. Manufacturers with no case here get null.
     */
    public static String[] getSelectionArgs() {
        String[] selectionArgs;
        switch (DeviceManager.getManufacturer()) {
            case LG:
                selectionArgs = LG_SELECTION_ARGS;
                break;
            case MOTOROLA:
                selectionArgs = MOTOROLA_SELECTION_ARGS;
                break;
            case SAMSUNG:
                selectionArgs = SAMSUNG_SELECTION_ARGS;
                break;
            case HUAWEI:
                selectionArgs = HUAWEI_SELECTION_ARGS;
                break;
            case HTC:
                selectionArgs = HTC_SELECTION_ARGS;
                break;
            case SONY:
                selectionArgs = SONY_SELECTION_ARGS;
                break;
            default:
                selectionArgs = null;
                break;
        }
        return selectionArgs;
    }

    private static final String[] HUAWEI_SELECTION_ARGS = {
            "Phone", //account_name
            "com.android.huawei.phone" //account_type
    };
    private static final String[] SAMSUNG_SELECTION_ARGS = {
            "vnd.sec.contact.phone",
            "vnd.sec.contact.phone",
            "PHONE",
            "com.android.localphone" //account_type
    };
    /**
     * Ordered name, type, name, type, as the two pairs in SELECTION expect.
     */
    private static final String[] SONY_SELECTION_ARGS = {
            "Phone contacts",    //account_name
            "com.sonyericsson.localcontacts", //account_type
            "Phone",             //account_name
            "Local Phone Account" //account_type
    };
    private static final String[] HTC_SELECTION_ARGS = {

            "pcsc", //account_name
            "com.htc.android.pcsc"
    };

    private static final String[] LG_SELECTION_ARGS = {
            "Phone", "com.lge.sync",
            "LG PC Suite", "com.mobileleader.sync" //account_type
    };
    private static final String[] MOTOROLA_SELECTION_ARGS = {
            "com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE" //account_type
    };
}
