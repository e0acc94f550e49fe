package com.velnenor.xperiatransfermobile.content.file;

/**
 * Help class to present an OPML element.
 */
public class OpmlElement {

    private String mType;

    /**
     * User readable name of feed.
     */
    private String mText;

    /**
     * URL of feed.
     */
    private String mXmlUrl;

    /**
     * Constructor.
     *
     * @param text   User readable name of feed.
     * @param xmlUrl URL of feed.
     */
    public OpmlElement(String text, String xmlUrl) {
        mText = text;
        // The type is always "rss"; no setter exists.
        mType = "rss";
        mXmlUrl = xmlUrl;
    }

    /**
     * Text.
     *
     * @return text
     */
    public String getText() {
        return mText;
    }

    public String getType() {
        return mType;
    }

    /**
     * XMLUrl.
     *
     * @return xmlUrl
     */
    public String getXmlUrl() {
        return mXmlUrl;
    }
}
