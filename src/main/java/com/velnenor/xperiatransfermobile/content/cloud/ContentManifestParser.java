/*
 * Parses a downloaded XML object listing into content items, one per category. Each Contents
 * element's Key is split on '/', and keys with at least three segments become a key-and-size
 * record. groupByCategory then counts files per category from the third segment, keeping only file
 * ids of the two accepted forms and only categories that ContentType2.fromName resolves. parseFile
 * owns the reader and closes it however parsing ends.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.text.TextUtils;
import android.util.Xml;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.FileContentItem;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContentManifestParser {
    /**
     * Initiate file parsing.
     */
    public static List<FileContentItem> parseFile(File file) throws IOException, XmlPullParserException {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        FileReader reader = new FileReader(file);
        try {
            parser.setInput(reader);
            return parseContents(parser);
        } finally {
            reader.close();
        }
    }

    private static List<FileContentItem> parseContents(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<ListedObject> result = new ArrayList<>();
        // readTagText advances the same parser, so Size is looked for after Key, moving forward
        // through the document.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();

                if ("Contents".equals(name)) {
                    String key = readTagText(parser, "Key");
                    if (!TextUtils.isEmpty(key)) {
                        String[] path = key.split("/");
                        // Example: key 'u/music/c3-song' has three segments and is kept, while
                        // 'u/music' has two and is skipped.
                        if (path.length >= 3) {
                            ListedObject object = new ListedObject();
                            object.key = key;
                            // Long.valueOf throws NumberFormatException if the Size text is null
                            // or not a number, and parseFile lets it propagate.
                            object.size = Long.valueOf(readTagText(parser, "Size"));
                            result.add(object);
                        }
                    }
                }
            }
        }
        return groupByCategory(result);
    }

    /**
     * Advances to the next event whose name is the tag, whether a start or end tag, and returns
     * the text of the event right after it. It returns null if the document ends first. The search
     * is not bounded by the current element.
     */
    private static String readTagText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        while (!tag.equals(parser.getName()) && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            parser.next();
        }
        if (tag.equals(parser.getName())) {
            parser.next();
            return parser.getText();
        }
        return null;
    }

    private static List<FileContentItem> groupByCategory(List<ListedObject> input) {
        Map<String, FileContentItem> contents = new HashMap<>();
        for (ListedObject object : input) {
            String[] pathParts = object.key.split("/");
            // Segment 1 names the category and segment 2 the file. In the example above these are
            // 'music' and 'c3-song'.
            String contentType = pathParts[1];
            String fileId = pathParts[2];
            int count = 0;
            int thumbnail = 0;

            FileContentItem content = null;
            // Example: 'c3-song' counts as one file and 'att_c3-song' as one thumbnail. Any other
            // id is skipped before it can create a category.
            if (isCategoryId(fileId)) {
                count = 1;
            } else if (isAttCategoryId(fileId)) {
                thumbnail = 1;
            } else {
                continue;
            }

            if (contents.containsKey(contentType)) {
                content = contents.get(contentType);
                int totalCount = count + content.getFileCount();
                int totalThumbnail = thumbnail + content.getFileSize();
                content.setFileCount(totalCount);
                content.setFileSize(totalThumbnail);
                content.addSize(object.size);
            } else {
                ContentType2 contentType2 = ContentType2.fromName(contentType);
                // When fromName returns null, the object is left out and no file id is recorded.
                if (contentType2 != null) {
                    content = new FileContentItem(contentType2, count, thumbnail, object.size);
                    // Cloud support is the inverse of the content type's local flag.
                    content.setCloudSupported(!content.getContentType().isLocal());
                    contents.put(contentType, content);
                }
            }

            if (content != null) {
                // The file id is recorded for every accepted object, thumbnails included.
                content.addFile(fileId);
            }
        }
        return new ArrayList<>(contents.values());
    }


    private static boolean isCategoryId(String s) {
        return s != null && s.matches("c[0-9]+\\-.+");
    }

    private static boolean isAttCategoryId(String s) {
        return s != null && s.matches("att_c[0-9]+\\-.+");
    }

    private static class ListedObject {
        private String key;

        private long size;
    }
}
