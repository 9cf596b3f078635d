package com.talletia.zdm.syncml.model;

/**
 * &lt;Data&gt; of a Status: the status code as text.
 */
public class IntValue {
    private final String data;

    public IntValue(int value) {
        this(String.valueOf(value));
    }

    public IntValue(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
