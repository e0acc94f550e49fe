package com.velnenor.libxtadditionals.importers.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper class for parsing XML files.
 */
public class XmlParserHelper {

    /** XML file namespace */
    public static final String NS = null;

    /** XML root element */
    public static final String ROOT_ELEMENT = "collection";

    /**
     * Read a singular XML tag
     *
     * @param parser
     *            {@link XmlPullParser} instance used to parse the XML.
     * @param node
     *            Tag to read.
     * @return Content of the XML tag found.
     * @throws IOException
     *             Input/output error
     * @throws XmlPullParserException
     *             Error while parsing
     */
    public static String readNode(XmlPullParser parser,
            String node) throws IOException, XmlPullParserException {
        // The parser must sit on the START_TAG of node. With NS null, require() does not check the
        // namespace, so any prefix matches.
        parser.require(XmlPullParser.START_TAG, NS, node);
        // An empty element such as <name/> or <name></name> yields "" and never null.
        String value = "";
        // Only a TEXT event is read as content. If a child element comes first, the END_TAG check
        // below throws.
        if (parser.next() == XmlPullParser.TEXT) {
            value = parser.getText();
            // This advances past the text to the closing tag, so the require() below can check it.
            parser.nextTag();
        }
        // On return the parser sits on node's END_TAG, so the caller's next() moves on to the
        // following sibling.
        parser.require(XmlPullParser.END_TAG, NS, node);
        return value;
    }

    /**
     * Skip the entire tag whose starting position was passed in
     *
     * @param parser
     *            {@link XmlPullParser} instance used to parse the XML.
     * @throws IOException
     *             Input/output error
     * @throws XmlPullParserException
     *             Error while parsing
     */
    public static void skip(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // Skipping is only defined from an opening tag. Any other position is rejected before the
        // parser moves.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        // Depth counts the opening tag already consumed. For <a><b/></a> it goes 1, 2, 1, 0 and
        // stops on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }

}
