/*
 * Holds a LocURI and an optional LocName, both fixed. getUri and getName are aliases, and Target
 * reuses this shape by subclassing.
 */
package com.talletia.zdm.syncml.model;

/**
 * &lt;Source&gt; (and, through {@link Target}, &lt;Target&gt;): LocURI and optional LocName.
 */
public class Source {
    private final String locUri;
    private final String locName;

    public Source(String locUri) {
        // The one-argument form leaves LocName null.
        this(locUri, null);
    }

    public Source(String locUri, String locName) {
        this.locUri = locUri;
        this.locName = locName;
    }

    public String getLocUri() {
        return locUri;
    }

    public String getUri() {
        return locUri;
    }

    public String getLocName() {
        return locName;
    }

    public String getName() {
        return locName;
    }
}
