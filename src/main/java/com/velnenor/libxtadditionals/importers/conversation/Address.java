/*
 * Reads one address element from an XML pull parser into an id and the address text, with a list
 * of conversation threads that starts empty.
 */
package com.velnenor.libxtadditionals.importers.conversation;

import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract representation of one address.
 */
public class Address {
    long mId;
    String mAddress;
    List<ConversationThread> mThreads = new ArrayList<>();

    Address() {
    }

    public Address(long id, XmlPullParser parser) throws IOException, XmlPullParserException {
        mId = id;
        final String tag = "address";
        // The parser must sit on an address start tag; the loop then reads until the next end tag
        // at this level or the end of the document.
        parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, tag);
        while (parser.next() != XmlPullParser.END_TAG
                && parser.getEventType() != XmlPullParser.END_DOCUMENT) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            switch (name) {
                // A nested tag also named address supplies the text; any other child element is
                // skipped whole, so its end tag does not stop the loop.
                case tag:
                    mAddress = XmlParserHelper.readNode(parser, name);
                    break;
                default:
                    XmlParserHelper.skip(parser);
                    break;
            }
        }
    }
}
