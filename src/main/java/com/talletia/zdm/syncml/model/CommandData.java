/*
 * Holds the text of a Status reference, fixed at construction, alongside an optional Meta.
 */
package com.talletia.zdm.syncml.model;

/**
 * &lt;TargetRef&gt; of a Status.
 */
public class CommandData {
    private final String value;
    private AuthMeta meta;

    public CommandData(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public AuthMeta getMeta() {
        return meta;
    }
}
