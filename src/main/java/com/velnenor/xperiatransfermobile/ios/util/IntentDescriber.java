package com.velnenor.xperiatransfermobile.ios.util;

import android.content.Intent;
import android.os.Bundle;

/**
 * Creates a textual description of an intent.
 */
public class IntentDescriber {
    /**
     * Creates a textual description of an intent.
     * @param intent
     *            the intent to describe
     * @return a textual description of an intent.
     */
    public static String describeIntent(final Intent intent) {
        if (intent == null) {
            return "null";
        }
        final StringBuilder stringBuilder = new StringBuilder();

        // A null action is appended as "null". Two extras give "action, extras: [a=1], [b=2]".
        stringBuilder.append(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            stringBuilder.append(", extras: ");
            boolean first = true;
            for (String key : extras.keySet()) {
                if (!first) {
                    stringBuilder.append(", ");
                }
                first = false;
                // String concatenation prints a null extra value as "null".
                stringBuilder.append("[" + key + "=" + extras.get(key) + "]");
            }
        }
        return stringBuilder.toString();
    }
}
