package com.velnenor.xperiatransfermobile.util;

import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;

/**
 * Wraps phone numbers and device names so they keep their direction inside right-to-left text.
 */
public class BiDiUtil {

    public static String getFormattedNumber(String text) {
        if (text == null) {
            return null;
        }
        return BidiFormatter.getInstance().unicodeWrap(text, TextDirectionHeuristics.LTR);
    }
}
