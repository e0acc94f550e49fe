/*
 * Holds one MMS record read from an "mms" XML element, turns it into the column values for an MMS
 * row, and matches it against another record by address and timestamp. The parsing constructor
 * fills the thread, type, read, subject and timestamp fields and looks the thread up in the
 * supplied map. The address lists compared by equalsWithParsed stay empty until something fills
 * them, for example attachRealAddress copying the thread's addresses, and an empty list never
 * matches.
 */
package com.velnenor.libxtadditionals.importers.conversation;

import android.content.ContentValues;

import com.velnenor.libxtadditionals.importers.keys.ConversationKeys;
import com.velnenor.libxtadditionals.importers.keys.ConversationMmsKeys;
import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class MmsChild extends Child {

    /**
     * Compared against the parsed type text by isIncoming; any other value, including null, counts
     * as sent.
     */
    static final String XTLIB_INCOMING_TYPE_VALUE = "incoming";
    long mId;
    String mRead;
    String mSubject;
    List<MmsPart> mMmsParts;
    List<Address> mAddresses;
    ConversationThread mConversationThread;

    /**
     * Both lists start empty here, and the parsing constructor chains to this one, so neither list
     * is ever null.
     */
    MmsChild(){
        super();
        mMmsParts = new ArrayList<MmsPart>();
        mAddresses = new ArrayList<Address>();
    }

    /**
     * Expects the parser on the opening mms tag, where require throws otherwise, and stops on the
     * matching end tag. Child tags not listed below are skipped whole, so their own end tags never
     * end the loop early.
     */
    MmsChild(long id, Map<Long, ConversationThread> conversationThreads , XmlPullParser parser)
            throws IOException, XmlPullParserException {
        this();
        mId = id;
        parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, ConversationKeys.TAG_MMS);
        while (parser.next() != XmlPullParser.END_TAG
                && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            switch (tagName) {
                case ConversationKeys.TAG_MMS_THREAD:
                    // A non-numeric thread value throws NumberFormatException, and an id missing
                    // from the map leaves mConversationThread null.
                    mThreadId = Long.parseLong(XmlParserHelper.readNode(parser, tagName));
                    mConversationThread = conversationThreads.get(Long.valueOf(mThreadId));
                    break;
                case ConversationKeys.TAG_MMS_TYPE:
                    mType = XmlParserHelper.readNode(parser, tagName);
                    break;
                case ConversationKeys.TAG_MMS_READ:
                    mRead = XmlParserHelper.readNode(parser, tagName);
                    break;
                case ConversationKeys.TAG_MMS_SUBJECT:
                    mSubject = XmlParserHelper.readNode(parser, tagName);
                    break;
                case ConversationKeys.TAG_MMS_TIMESTAMP:
                    mTimestamp = XmlParserHelper.readNode(parser, tagName);
                    break;
                default:
                XmlParserHelper.skip(parser);
            }

        }

    }

    /**
     * Converts a millisecond timestamp to whole seconds by truncating division, e.g.
     * "1500000001999" becomes "1500000001". Throws NumberFormatException when mTimestamp is null
     * or not a number.
     */
    private String getAdaptedTimestamp() {
        return String.valueOf(Long.parseLong(mTimestamp) / 1000);
    }

    /**
     * The threadId argument is stored rather than the parsed mThreadId, and date is the timestamp
     * in seconds, as in getAdaptedTimestamp. The remaining columns are fixed defaults from
     * ConversationMmsKeys, the same for every message.
     */
    ContentValues getContentValues(long threadId) {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("date", Long.parseLong(mTimestamp)/1000);
        // Message box: 1 is inbox, 2 is sent.
        if (isIncoming()) {
            values.put("msg_box", 1);
            values.put("m_type",
                    ConversationMmsKeys.MMS_RECEIVED_MESSAGE_TYPE);
        } else {
            values.put("msg_box", 2);
            values.put("m_type",
                    ConversationMmsKeys.MMS_SENT_MESSAGE_TYPE);
        }
        values.put("read", mRead);
        values.put("sub", mSubject);
        values.put("sub_cs",
                ConversationMmsKeys.MMS_DEFAULT_CHARSET);
        values.put("ct_t",
                ConversationMmsKeys.MMS_DEFAULT_CONTENT_TYPE);
        values.put("exp", ConversationMmsKeys.MMS_DEFAULT_EXPIRY);
        values.put("m_cls", ConversationMmsKeys.MMS_DEFAULT_MESSAGE_CLASS);
        values.put("v", ConversationMmsKeys.MMS_DEFAULT_MMS_VERSION);
        values.put("pri", ConversationMmsKeys.MMS_DEFAULT_PRIORITY);
        values.put("rr", ConversationMmsKeys.MMS_DEFAULT_READ_REPORT);
        values.put("tr_id", ConversationMmsKeys.MMS_DEFAULT_TRANSACTION_ID);
        values.put("d_rpt", ConversationMmsKeys.MMS_DEFAULT_DELIVERY_REPORT);
        values.put("resp_st", ConversationMmsKeys.MMS_DEFAULT_RESPONSE_STATUS);

        return values;
    }

    /**
     * Throws NullPointerException when the thread tag was absent or its id was not in the map,
     * since mConversationThread is then null. Calling it twice adds every address twice.
     */
    void attachRealAddress() {
        mAddresses.addAll(mConversationThread.mRealAddresses);
    }

    boolean isIncoming() {
        return XTLIB_INCOMING_TYPE_VALUE.equals(mType);
    }

    /**
     * Matches when at least one address is shared and this timestamp string equals the other
     * record's timestamp cut to seconds, so this side is expected to hold seconds and the argument
     * milliseconds, e.g. "1500000001" matches "1500000001234".
     */
    boolean equalsWithParsed(MmsChild parsedMms) {
        if (!compareAddresses(mAddresses, parsedMms.mAddresses)){
            return false;
        }
        if(!mTimestamp.equals(parsedMms.getAdaptedTimestamp())){
            return false;
        }
        return true;
    }

    /**
     * Returns true on the first address value found in both lists, so one shared address is
     * enough; returns false when either list is empty. A null mAddress in a parsed entry throws
     * NullPointerException.
     */
    private boolean compareAddresses(List<Address> realAddresses, List<Address> parsedAddresses) {
        for(Address realAddress:realAddresses){
            for(Address parsedAddress:parsedAddresses){
                if(parsedAddress.mAddress.equals(realAddress.mAddress)){
                    return true;
                }
            }
        }
        return false;
    }

}
