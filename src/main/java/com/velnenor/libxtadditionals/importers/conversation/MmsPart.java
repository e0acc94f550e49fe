/*
 * Holds one MMS part read from the conversations XML and turns it into the values for a part row.
 * The constructor reads the child elements up to the part's end tag into the fields, skipping
 * unknown ones. ConversationParser attaches the part to its MMS by mMessageId.
 * ConversationInserter inserts getContentValues and, when hasFile is true, copies the named file
 * from the unpacked attachments directory into the part.
 */
package com.velnenor.libxtadditionals.importers.conversation;

import android.content.ContentValues;

import com.velnenor.libxtadditionals.importers.keys.ConversationKeys;
import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An 'mmspart' node: one part of the MMS given by its message child. Text parts carry their
 * text; other parts name their file in the attachments archive.
 */
class MmsPart {
    long mId;
    /**
     * Stays 0 when the element has no message child, so the part is looked up under MMS id 0.
     */
    long mMessageId;
    String mSeq;
    String mType;
    String mName;
    String mCharset;
    String mText;
    /**
     * A path relative to the unpacked attachments directory.
     */
    String mFilePath;
    String mIdentifier;

    MmsPart(long id, XmlPullParser parser) throws IOException, XmlPullParserException {
        mId = id;
        parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, ConversationKeys.TAG_MMSPART);
        while (parser.next() != XmlPullParser.END_TAG
                && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            switch (tagName) {
                case ConversationKeys.TAG_MMSPART_MESSAGE:
                    // A non-numeric message id throws NumberFormatException out of the
                    // constructor.
                    mMessageId = Long.parseLong(XmlParserHelper.readNode(parser, tagName).trim());
                    break;
                case ConversationKeys.TAG_MMSPART_SEQ:
                    mSeq = XmlParserHelper.readNode(parser, tagName);
                    break;
                case ConversationKeys.TAG_MMSPART_TYPE:
                    mType = XmlParserHelper.readNode(parser, tagName);
                    break;
                case ConversationKeys.TAG_MMSPART_NAME:
                    mName = XmlParserHelper.readNode(parser, tagName);
                    break;
                case ConversationKeys.TAG_MMSPART_CHARSET:
                    mCharset = XmlParserHelper.readNode(parser, tagName);
                    break;
                case ConversationKeys.TAG_MMSPART_TEXT:
                    mText = XmlParserHelper.readNode(parser, tagName);
                    break;
                case ConversationKeys.TAG_MMSPART_FILEPATH:
                    mFilePath = XmlParserHelper.readNode(parser, tagName);
                    break;
                case ConversationKeys.TAG_MMSPART_IDENTIFIER:
                    mIdentifier = XmlParserHelper.readNode(parser, tagName);
                    break;
                default:
                    XmlParserHelper.skip(parser);
            }
        }
    }

    boolean hasFile() {
        // An empty path counts as no file.
        return mFilePath != null && !mFilePath.isEmpty();
    }

    ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("seq", mSeq);
        values.put("ct", mType);
        values.put("name", mName);
        // The part name is stored both as "name" and as "cl".
        values.put("cl", mName);
        values.put("chset", mCharset);
        values.put("cid", mIdentifier);
        // The text column is left out for parts with no text, such as file parts.
        if (mText != null) {
            values.put("text", mText);
        }
        return values;
    }
}
