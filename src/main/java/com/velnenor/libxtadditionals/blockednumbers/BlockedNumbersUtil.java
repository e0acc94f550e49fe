package com.velnenor.libxtadditionals.blockednumbers;

import android.content.Context;
import android.net.Uri;
import android.provider.BlockedNumberContract;

import com.velnenor.libxtadditionals.ProviderUtil;

/**
 * Access to the platform's blocked numbers provider.
 */
public class BlockedNumbersUtil {

    private BlockedNumbersUtil() {
    }

    /**
     * The provider is accessible only to the default dialer or SMS app and system apps.
     */
    public static boolean isBlockedNumbersProviderAccessible(Context context) {
        return ProviderUtil.isProviderAccessible(context,
                BlockedNumberContract.BlockedNumbers.CONTENT_URI);
    }

    /**
     * Returns a URI of the table in the blocked numbers authority.
     */
    public static Uri getBlockedNumbersUriForTable(String tableName) {
        return Uri.withAppendedPath(BlockedNumberContract.AUTHORITY_URI, tableName);
    }
}
