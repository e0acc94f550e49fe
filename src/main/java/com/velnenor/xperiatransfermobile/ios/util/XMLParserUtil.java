package com.velnenor.xperiatransfermobile.ios.util;

import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the hardware configuration revision from the device's security state XML file, when the
 * firmware ships one. Returns null when there is no such file or no such entry.
 */
public class XMLParserUtil {

    private static final File SECURITY_STATE_FILE =
            new File(Environment.getRootDirectory(), "etc/security_state.xml");

    public static String getSecurityState() throws XmlPullParserException, IOException {
        if (!SECURITY_STATE_FILE.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(SECURITY_STATE_FILE)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "hwconfig".equals(parser.getName())) {
                    return parser.nextText();
                }
            }
        }
        return null;
    }
}
