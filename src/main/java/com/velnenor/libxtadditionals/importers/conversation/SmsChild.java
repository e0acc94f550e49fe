/*
 * Reads one "sms" XML element into message fields, exposes them through getters and setters, and
 * maps them onto the columns of an SMS row. The parsing constructor leaves the parser on the
 * element's end tag. The no-argument constructor leaves every field at its default, for callers
 * that fill it through setters before getContentValues.
 */
package com.velnenor.libxtadditionals.importers.conversation;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;

import com.velnenor.libxtadditionals.importers.keys.ConversationKeys;
import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Object representing a 'sms' node.
 */
public class SmsChild extends Child {

    /**
     * Written to the status column of every row built by getContentValues.
     */
    static final int STATUS_COMPLETE = 0;
    long mId;
    /**
     * Stays 0 when the element has no read tag; getContentValues writes it to both the read and
     * seen columns.
     */
    int mRead;
    String mText;
    String mAddress;

    /**
     * Needs the parser positioned on the sms start tag, else require throws
     * XmlPullParserException. Unknown child tags are skipped with their contents, and text and
     * other non-start events between tags are passed over.
     */
    SmsChild(long id, XmlPullParser parser) throws
            IOException, XmlPullParserException {

        mId = id;
        parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, ConversationKeys.TAG_SMS);
        while (parser.next() != XmlPullParser.END_TAG
                && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            switch (tagName) {
                case ConversationKeys.TAG_SMS_THREAD:
                    // Parsed as an int and then widened, so a thread id above Integer.MAX_VALUE
                    // throws NumberFormatException even though the field is long.
                    mThreadId = Integer.parseInt(XmlParserHelper.readNode(parser, tagName));
                    break;
                case ConversationKeys.TAG_SMS_TYPE:
                    mType = XmlParserHelper.readNode(parser, tagName);
                    break;
                case ConversationKeys.TAG_SMS_ADDRESS:
                    mAddress = XmlParserHelper.readNode(parser, tagName);
                    break;
                case ConversationKeys.TAG_SMS_TEXT:
                    mText = XmlParserHelper.readNode(parser, tagName);
                    break;
                case ConversationKeys.TAG_SMS_TIMESTAMP:
                    mTimestamp = XmlParserHelper.readNode(parser, tagName);
                    break;
                case ConversationKeys.TAG_SMS_READ:
                    // A non-numeric value throws NumberFormatException and aborts the whole
                    // element; an absent tag leaves the field at 0.
                    mRead = Integer.parseInt(XmlParserHelper.readNode(parser, tagName));
                    break;
                default:
                    XmlParserHelper.skip(parser);
            }
        }
    }

    SmsChild() {
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /** Get the message type. */
    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    /** Get the message text. */
    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    /** Get the message timestamp. It is  a String representing
     * a Long value where milliseconds since Epoch  */
    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public long getThreadId() {
        return mThreadId;
    }

    public void setThreadId(long mThreadId) {
        this.mThreadId = mThreadId;
    }

    public int getRead() {
        return mRead;
    }

    public void setRead(int mRead) {
        this.mRead = mRead;
    }

     /** Object used to save the Sms in the DB. */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    ContentValues getContentValues() {
        // Message box: 1 is inbox, 2 is sent, 3 is draft.
        int messageBox = 1;
        // Any type other than outgoing or draft, including null or an unknown value, keeps box 1;
        // equals is case-sensitive, so "Outgoing" also lands in box 1.
        if (ConversationKeys.SMS_TYPE_OUTGOING.equals(mType)) {
            messageBox = 2;
        }else if (ConversationKeys.SMS_TYPE_DRAFT.equals(mType)) {
            messageBox = 3;
        }

        ContentValues values = new ContentValues();
        values.put("address", mAddress);
        values.put("read", mRead);
        values.put("seen", mRead);
        values.put("body", mText);
        // Both date columns receive the same timestamp string unchanged, with no division by 1000
        // as MmsChild applies to its date column.
        values.put("date", mTimestamp);
        values.put("date_sent", mTimestamp);
        values.put("type", messageBox);
        values.put("status", STATUS_COMPLETE);

        return values;
    }
}
