package com.velnenor.xperiatransfer.libxt;

/**
 * A detail count of some content (such as SMS or MMS messages) inside a backup.
 */
public class ContentInfo {

    public enum ContentInfoType {
        SMSMessages,
        MMSMessages
    }

    public final ContentInfoType type;
    public boolean valid = false;
    public int count = 0;

    public ContentInfo(ContentInfoType type) {
        this.type = type;
    }

    public static String getContentInfoTypeString(ContentInfoType type) {
        switch (type) {
            case SMSMessages:
                return "SMSMessages";
            case MMSMessages:
                return "MMSMessages";
            default:
                return null;
        }
    }
}
