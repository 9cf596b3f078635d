/*
 * Immutable holder for the element texts of a download descriptor, built from XML through parse.
 * parse ignores its version argument and always delegates to MediaV1Parser. Only some fields have
 * getters. getUri returns the install-notify URI, not the object URI.
 */
package com.talletia.zdm.download.dd;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * OMA-DL download descriptor (media object). Fields hold the element texts as parsed, null for
 * an element the descriptor does not have.
 */
public class DownloadMedia {
    private final String objectUri;
    private final String size;
    private final String type;
    private final String name;
    private final String ddVersion;
    private final String vendor;
    private final String description;
    private final String installNotifyUri;
    private final String nextUrl;
    private final String infoUrl;
    private final String iconUri;
    private final String installParam;
    private final String abMode;
    private final String abOffset;
    private final String abDd;

    /**
     * All fifteen parameters are Strings stored in field order, so two swapped arguments still
     * compile but put values into the wrong fields.
     */
    public DownloadMedia(String objectUri, String size, String type, String name, String ddVersion,
            String vendor, String description, String installNotifyUri, String nextUrl, String infoUrl,
            String iconUri, String installParam, String abMode, String abOffset, String abDd) {
        this.objectUri = objectUri;
        this.size = size;
        this.type = type;
        this.name = name;
        this.ddVersion = ddVersion;
        this.vendor = vendor;
        this.description = description;
        this.installNotifyUri = installNotifyUri;
        this.nextUrl = nextUrl;
        this.infoUrl = infoUrl;
        this.iconUri = iconUri;
        this.installParam = installParam;
        this.abMode = abMode;
        this.abOffset = abOffset;
        this.abDd = abDd;
    }

    /**
     * Only descriptor version 1 exists; every version is read by MediaV1Parser.
     */
    public static DownloadMedia parse(int ddVersion, String xml) throws IOException, XmlPullParserException {
        // ddVersion is never read. The XML alone decides the result, and parser and I/O exceptions
        // propagate to the caller.
        return MediaV1Parser.parse(xml);
    }

    public String getObjectUri() {
        return objectUri;
    }

    /**
     * Size stays the raw text. A caller must parse it itself and handle null.
     */
    public String getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDdVersion() {
        return ddVersion;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The install-notify URI, where the session POSTs the 9xx result.
     */
    public String getUri() {
        // Returns installNotifyUri, despite the generic name; getObjectUri gives the object URI.
        return installNotifyUri;
    }
}
