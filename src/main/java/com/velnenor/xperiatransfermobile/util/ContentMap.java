/*
 * Translates the app's Content values into the content-type enums used by the extraction, Android
 * merge and iPhone merge libraries, and converts between Content and short string keys. Each
 * mapping returns null for values it does not list, so callers must handle null. getPackageName
 * picks the iPhone or Android merge mapping by flag and passes the result to that library's
 * backup-package lookup.
 */
package com.velnenor.xperiatransfermobile.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentMerger;
import com.velnenor.xperiatransfer.libxt.IPhoneContentMerger;
import com.velnenor.xperiatransfermobile.content.Content;

public class ContentMap {

    /**
     * Returns null for CONTACTS_AND_CALL_LOG and any other unlisted value; a null argument throws
     * NullPointerException at the switch.
     */
    public static ContentExtractor.ContentType getExtractionContentType(Content content) {
        switch (content) {
            case CALENDAR:
                return ContentExtractor.ContentType.Calendar;
            case CALL_LOG:
                return ContentExtractor.ContentType.CallLog;
            case CONTACTS:
                return ContentExtractor.ContentType.Contacts;
            case CONVERSATIONS:
                return ContentExtractor.ContentType.Messages;
            case WIFI_NETWORKS:
                return ContentExtractor.ContentType.WifiNetworks;
            case SETTINGS:
                return ContentExtractor.ContentType.Settings;
            default:
                return null;
        }
    }

    /**
     * Covers the same six values as the extraction mapping, with CONVERSATIONS becoming Messages;
     * anything else yields null.
     */
    public static ContentMerger.ContentType getMergeContentType(Content content) {
        switch (content) {
            case CALENDAR:
                return ContentMerger.ContentType.Calendar;
            case CALL_LOG:
                return ContentMerger.ContentType.CallLog;
            case CONTACTS:
                return ContentMerger.ContentType.Contacts;
            case CONVERSATIONS:
                return ContentMerger.ContentType.Messages;
            case WIFI_NETWORKS:
                return ContentMerger.ContentType.WifiNetworks;
            case SETTINGS:
                return ContentMerger.ContentType.Settings;

            default:
                return null;
        }
    }

    /**
     * Unlike the Android mappings, CONTACTS_AND_CALL_LOG is supported here, while WIFI_NETWORKS
     * and SETTINGS fall to the default and return null.
     */
    public static IPhoneContentMerger.ContentType getMergeContentTypeIphone(Content content) {
        switch (content) {
            case CALENDAR:
                return IPhoneContentMerger.ContentType.Calendar;
            case CALL_LOG:
                return IPhoneContentMerger.ContentType.CallLog;
            case CONTACTS:
                return IPhoneContentMerger.ContentType.Contacts;
            case CONVERSATIONS:
                return IPhoneContentMerger.ContentType.Messages;
            case CONTACTS_AND_CALL_LOG:
                return IPhoneContentMerger.ContentType.ContactsAndCallLog;

            default:
                return null;
        }
    }

    /**
     * For example, WIFI_NETWORKS with isIphone true maps to null, and that null is handed to the
     * iPhone library's backup-package lookup unchanged.
     */
    public static String getPackageName(Content content, boolean isIphone) {
        return (isIphone) ? IPhoneContentMerger.getBackupPackage(getMergeContentTypeIphone(content))
                : ContentMerger.getBackupPackage(getMergeContentType(content));
    }

    @Nullable
    public static Content getContent(@NonNull String content) {
        // Only these four keys are recognized, and the match is exact and case-sensitive, so
        // "Calendar" logs an error and returns null.
        switch (content) {
            case "calendar":
                return Content.CALENDAR;
            case "calls":
                return Content.CALL_LOG;
            case "contacts":
                return Content.CONTACTS;
            case "messages":
                return Content.CONVERSATIONS;
            default:
                TransferLog.e("Not supported content type");
                return null;
        }
    }

    @Nullable
    public static String getContentString(@NonNull Content content) {
        // Inverse of getContent for the same four values, so converting a value to its string and
        // back gives the original value.
        switch (content) {
            case CALENDAR:
                return "calendar";
            case CALL_LOG:
                return "calls";
            case CONTACTS:
                return "contacts";
            case CONVERSATIONS:
                return "messages";
            default:
                TransferLog.e("Not supported content type");
                return null;
        }
    }
}
