/*
 * Stand-in for the maker's analytics helper library com.velnenor.gagtmhelper.GaGtmExceptionParser
 * (not published). Installs nothing; exceptions are not reported.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;

public class GaGtmExceptionParser {
    public static void enableExceptionParsing(Context context) {
    }
}
