package com.velnenor.libxtadditionals.email;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class EmailUtil {

    private static final String SONY_EMAIL_PROVIDER = "content://com.velnenor.email.provider/";
    private static final String EMAIL_PROVIDER = "content://com.android.email.provider/";
    private static final String SONY_EMAIL_AUTHORITY = "com.velnenor.email.provider";
    private static final String EMAIL_AUTHORITY = "com.android.email.provider";
    private static final String TASKS_AUTHORITY = "com.velnenor.tasks.provider";

    private EmailUtil() {
    }

    public static Account[] getExchangeAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context);

        return mergeAccountArrays(accountManager.getAccountsByType("com.android.exchange"),
                accountManager.getAccountsByType("com.velnenor.exchange"));
    }

    /**
     * @param context The context to get resolver from.
     * @param table The table to get content URI for.
     * @return A content URI for a given table in the e-mail app.
     */
    public static Uri getEmailProviderUriForTable(Context context, String table) {
        String uriString = SONY_EMAIL_PROVIDER + table;
        if (isContentUriValid(context, uriString)) {
            return Uri.parse(uriString);
        }
        return Uri.parse(EMAIL_PROVIDER + table);
    }

    static boolean isContentUriValid(Context context, String uriString) {
        try {
            Cursor cursor = context.getContentResolver().query(Uri.parse(uriString),
                    null, null, null, null);
            if (cursor != null) {
                cursor.close();
                return true;
            }
        } catch (SecurityException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
        return false;
    }

    /**
     * Check if some email provider exists and is possible to query.
     *
     * @param context The context to check access to.
     * @param providerUri The provider authority URI to check.
     * @return True if the provider can be used else false.
     */
    public static boolean isEmailProviderAvailable(Context context, String providerUri) {
        return isContentUriValid(context, providerUri + "account")
                && isContentUriValid(context, providerUri + "syncschedule")
                && isContentUriValid(context, providerUri + "hostauth")
                && isContentUriValid(context, providerUri + "quickresponse");
    }

    /**
     * Check if any email app is installed and enabled.
     *
     * @param context The context to check access to.
     * @return true if there is an active email app else false.
     */
    public static boolean isEmailAppInstalledAndEnabled(Context context) {
        return isEmailProviderAvailable(context, SONY_EMAIL_PROVIDER)
            || isEmailProviderAvailable(context, EMAIL_PROVIDER);
    }

    private static Account[] mergeAccountArrays(Account[] a1, Account[] a2) {
        int len1 = a1.length;
        int len2 = a2.length;
        Account[] newArray = new Account[len1 + len2];
        System.arraycopy(a1, 0, newArray, 0, len1);
        System.arraycopy(a2, 0, newArray, len1, len2);
        return newArray;
    }

    /**
     * To get AOSP Email app's authority.
     *
     * @return the AOSP Email app's authority
     */
    public static String getEmailAuthority() {
        return EMAIL_AUTHORITY;
    }

    /**
     * To get Sony Email app's authority.
     *
     * @return the Sony Email app's authority
     */
    public static String getSonyEmailAuthority() {
        return SONY_EMAIL_AUTHORITY;
    }

    /**
     * To get Tasks app's authority.
     *
     * @return the Tasks app's authority
     */
    public static String getTasksAuthority() {
        return TASKS_AUTHORITY;
    }
}
