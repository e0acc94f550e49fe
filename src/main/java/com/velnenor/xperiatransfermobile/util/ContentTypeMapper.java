/*
 * Translates the app's ContentType2 values into the content-type enums of three transfer library
 * classes, and to and from short string names. Each mapping is a plain switch. A value with no
 * counterpart yields null instead of throwing, so callers must check for null. getBackupPackage
 * chooses the Android or iPhone merger by the source platform and hands it the mapped type.
 */
package com.velnenor.xperiatransfermobile.util;

import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentMerger;
import com.velnenor.xperiatransfer.libxt.IPhoneContentMerger;
import com.velnenor.xperiatransfermobile.content.ContentType2;

public class ContentTypeMapper {

    /**
     * Six types map here; any other, such as CONTACTS_AND_CALL_LOG or EMAIL_ACCOUNTS, returns
     * null, and a null argument throws NullPointerException from the switch.
     */
    public static ContentExtractor.ContentType toExtractorType(ContentType2 contentType) {
        switch (contentType) {
            case CONTACTS:
                return ContentExtractor.ContentType.Contacts;
            case CALL_LOG:
                return ContentExtractor.ContentType.CallLog;
            case CALENDAR:
                return ContentExtractor.ContentType.Calendar;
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
     * Covers the same six cases as toExtractorType, again turning CONVERSATIONS into Messages.
     */
    public static ContentMerger.ContentType toMergerType(ContentType2 contentType) {
        switch (contentType) {
            case CONTACTS:
                return ContentMerger.ContentType.Contacts;
            case CALL_LOG:
                return ContentMerger.ContentType.CallLog;
            case CALENDAR:
                return ContentMerger.ContentType.Calendar;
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
     * Unlike the Android mappings this accepts the combined CONTACTS_AND_CALL_LOG, but has no
     * WIFI_NETWORKS or SETTINGS, which return null.
     */
    public static IPhoneContentMerger.ContentType toIPhoneMergerType(ContentType2 contentType) {
        switch (contentType) {
            case CONTACTS:
                return IPhoneContentMerger.ContentType.Contacts;
            case CALL_LOG:
                return IPhoneContentMerger.ContentType.CallLog;
            case CONTACTS_AND_CALL_LOG:
                return IPhoneContentMerger.ContentType.ContactsAndCallLog;
            case CALENDAR:
                return IPhoneContentMerger.ContentType.Calendar;
            case CONVERSATIONS:
                return IPhoneContentMerger.ContentType.Messages;
            default:
                return null;
        }
    }

    /**
     * A type with no mapping on the chosen platform reaches the library as null, for example
     * WIFI_NETWORKS with isIphone true.
     */
    public static String getBackupPackage(ContentType2 contentType, boolean isIphone) {
        if (!isIphone) {
            return ContentMerger.getBackupPackage(toMergerType(contentType));
        } else {
            return IPhoneContentMerger.getBackupPackage(toIPhoneMergerType(contentType));
        }

    }

    /**
     * Inverse of toName for four types: "calls" gives CALL_LOG and "messages" gives CONVERSATIONS.
     * An unknown string logs an error and returns null; a null string throws NullPointerException
     * from the string switch.
     */
    public static ContentType2 fromName(String value) {
        switch (value) {
            case "contacts":
                return ContentType2.CONTACTS;
            case "calendar":
                return ContentType2.CALENDAR;
            case "calls":
                return ContentType2.CALL_LOG;
            case "messages":
                return ContentType2.CONVERSATIONS;
            default:
                TransferLogger.error("Not supported content type");
                return null;
        }
    }

    /**
     * For these four types fromName(toName(t)) returns t; every other type logs an error and
     * returns null.
     */
    public static String toName(ContentType2 type) {
        switch (type) {
            case CONTACTS:
                return "contacts";
            case CALENDAR:
                return "calendar";
            case CALL_LOG:
                return "calls";
            case CONVERSATIONS:
                return "messages";
            default:
                TransferLogger.error("Not supported content type");
                return null;
        }
    }
}
