/*
 * Holds the text of a Status source reference, fixed at construction, alongside an optional Meta.
 */
package com.talletia.zdm.syncml.model;

/**
 * &lt;SourceRef&gt; of a Status.
 */
public class SourceRef {
    private final String value;
    private AuthMeta meta;

    public SourceRef(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public AuthMeta getMeta() {
        return meta;
    }
}
