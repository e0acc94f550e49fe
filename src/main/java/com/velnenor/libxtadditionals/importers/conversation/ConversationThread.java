/*
 * Reads one thread element from the conversations XML, and later supplies the thread's phone
 * numbers for inserting MMS. The constructor walks the child elements up to the thread's end tag,
 * collecting address ids, snippet and timestamp and skipping anything else. ConversationParser
 * then fills mRealAddresses from those ids, and getAddressStrings reads from that list.
 */
package com.velnenor.libxtadditionals.importers.conversation;

import com.velnenor.libxtadditionals.importers.keys.ConversationKeys;
import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A 'thread' node: the ids of its addresses, its snippet and timestamp. The addresses themselves
 * are resolved after parsing into mRealAddresses.
 */
public class ConversationThread {
    long mId;
    String mSnippet;
    String mTimestamp;
    /**
     * Ids as written in the file; the same id may appear more than once.
     */
    List<Long> mAddressIds = new ArrayList<Long>();
    /**
     * Empty until ConversationParser resolves the ids; an id with no matching address adds
     * nothing.
     */
    List<Address> mRealAddresses = new ArrayList<Address>();

    ConversationThread(long id, XmlPullParser parser) throws IOException, XmlPullParserException {
        mId = id;
        parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, ConversationKeys.TAG_THREAD);
        while (parser.next() != XmlPullParser.END_TAG
                && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            switch (tagName) {
                case ConversationKeys.TAG_THREAD_ADDRESS:
                    // A non-numeric address id throws NumberFormatException out of the
                    // constructor.
                    mAddressIds.add(Long.parseLong(XmlParserHelper.readNode(parser, tagName).trim()));
                    break;
                case ConversationKeys.TAG_THREAD_SNIPPET:
                    mSnippet = XmlParserHelper.readNode(parser, tagName);
                    break;
                case ConversationKeys.TAG_THREAD_TIMESTAMP:
                    mTimestamp = XmlParserHelper.readNode(parser, tagName);
                    break;
                default:
                    XmlParserHelper.skip(parser);
            }
        }
    }

    /**
     * The phone numbers of the thread's resolved addresses.
     */
    List<String> getAddressStrings() {
        List<String> result = new ArrayList<String>();
        for (Address address : mRealAddresses) {
            // Null or empty numbers are left out, so the result can be shorter than
            // mRealAddresses, or empty.
            if (address.mAddress != null && !address.mAddress.isEmpty()) {
                result.add(address.mAddress);
            }
        }
        return result;
    }
}
