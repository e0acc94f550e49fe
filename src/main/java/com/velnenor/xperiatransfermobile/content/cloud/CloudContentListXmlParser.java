/*
 * Turns a saved XML listing of cloud objects into one summary per content. parse opens the file
 * and hands a pull parser to parseContentList, which walks forward through each Contents element,
 * reading its Key path and then its Size, and keeps only paths with at least three slash-separated
 * parts. getContentChunkInformations then groups those entries by the second path part, counting
 * regular and attachment chunks and adding up their sizes.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.text.TextUtils;
import android.util.Xml;

import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentChunkInformation;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a list of uploaded content in the cloud.
 */
public class CloudContentListXmlParser {
    private static final String TAG_CONTENTS = "Contents";
    private static final String TAG_KEY = "Key";
    private static final String TAG_FILE_SIZE = "Size";
    /**
     * Whole-name patterns checked with String.matches: a chunk name is c, digits, a hyphen and at
     * least one more character, as in c12-x. Because the whole name must match, att_c12-x fits
     * only the attachment pattern.
     */
    private static final String CHUNK_NAME_REG_EXP = "c[0-9]+\\-.+";
    private static final String ATTACHMENT_CHUNK_NAME_REG_EXP = "att_c[0-9]+\\-.+";

    /**
     * Parses the content list retrieved from the server.
     * Use this method when the XML file is saved to disk.
     *
     * @param list The XML file to parse.
     * @return a list containing the information of all uploaded contents.
     * @throws IOException {@link IOException}
     * @throws XmlPullParserException {@link org.xmlpull.v1.XmlPullParserException}
     */
    public static List<ContentChunkInformation> parse(File list) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        FileReader reader = new FileReader(list);
        try {
            parser.setInput(reader);
            return parseContentList(parser);
        } finally {
            reader.close();
        }
    }

    private static List<ContentChunkInformation> parseContentList(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<ParsedFileHolder> filesPaths = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && TAG_CONTENTS.equals(parser.getName())) {
                // parseContentsTag only moves the parser forward, so Size is read after Key and
                // must come after it in the listing; the outer loop then carries on from wherever
                // that reading stopped.
                String path = parseContentsTag(parser, TAG_KEY);
                // For a key such as root/Name/c3-data the split gives three parts; shorter keys
                // such as root/Name are dropped before their Size is read.
                if (!TextUtils.isEmpty(path) && path.split("/").length >= 3) {
                    ParsedFileHolder tuple = new ParsedFileHolder();
                    tuple.filePath = path;
                    tuple.fileSize = Long.valueOf(parseContentsTag(parser, TAG_FILE_SIZE));
                    filesPaths.add(tuple);
                }
            }
        }
        return getContentChunkInformations(filesPaths);
    }

    private static String parseContentsTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        // Steps event by event until the current event has the wanted name or the document ends;
        // text events have no name, so they are passed over. One more step then lands on the
        // element's text, which is returned; otherwise the result is null.
        while (!tag.equals(parser.getName()) && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            parser.next();
        }
        if (tag.equals(parser.getName())) {
            parser.next();
            return parser.getText();
        }
        return null;
    }

    private static List<ContentChunkInformation> getContentChunkInformations(List<ParsedFileHolder> filesPaths) {
        Map<String, ContentChunkInformation> contentChunkList = new HashMap<>();
        for (ParsedFileHolder tuple : filesPaths) {
            String[] splitFilePath = tuple.filePath.split("/");
            String contentName = splitFilePath[1];
            String chunkName = splitFilePath[2];
            int chunkCount = 0;
            int chunkAttachmentCount = 0;

            // Each entry counts as exactly one chunk or one attachment chunk; any other third path
            // part is skipped and changes no summary.
            if (isChunk(chunkName)) {
                chunkCount = 1;
            } else if (isAttachmentChunk(chunkName)) {
                chunkAttachmentCount = 1;
            } else {
                continue;
            }

            ContentChunkInformation contentInfo = null;
            // The first chunk of a content creates its summary with counts 1/0 or 0/1 and that
            // chunk's size, and later chunks add to it. For c1-a of size 10 then att_c2-b of size
            // 5 under one name, the result has one chunk, one attachment chunk, and 5 passed to
            // increaseTotalFileSize. Names that getContentFromName does not recognise get no
            // summary, so all their chunks are dropped.
            if (!contentChunkList.containsKey(contentName)) {
                Content content = Content.getContentFromName(contentName);
                if (content != null) {
                    contentInfo = new ContentChunkInformation(content, chunkCount, chunkAttachmentCount,
                            tuple.fileSize);
                    // Content types that require opt-in start deselected; all others start
                    // selected.
                    contentInfo.setSelectedForTransfer(!contentInfo.getContentType().requiresOptIn());
                    contentChunkList.put(contentName, contentInfo);
                }
            } else {
                contentInfo = contentChunkList.get(contentName);
                chunkCount += contentInfo.getChunkCount();
                chunkAttachmentCount += contentInfo.getChunkAttachmentCount();
                contentInfo.setChunkCount(chunkCount);
                contentInfo.setChunkAttachmentCount(chunkAttachmentCount);
                contentInfo.increaseTotalFileSize(tuple.fileSize);
            }

            if (contentInfo != null) {
                contentInfo.addChunkNameToList(chunkName);
            }
        }

        // The list follows HashMap iteration order, not the order of the listing.
        return new ArrayList<>(contentChunkList.values());
    }

    private static boolean isChunk(String name) {
        return (name != null && name.matches(CHUNK_NAME_REG_EXP));
    }

    private static boolean isAttachmentChunk(String name) {
        return (name != null && name.matches(ATTACHMENT_CHUNK_NAME_REG_EXP));
    }

    private static class ParsedFileHolder {
        private String filePath;
        private long fileSize;
    }
}
