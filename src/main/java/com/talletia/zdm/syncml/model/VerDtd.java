package com.talletia.zdm.syncml.model;

/**
 * SyncML &lt;VerDTD&gt; value, e.g. "1.2".
 */
public class VerDtd {
    private final String value;

    public VerDtd(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VerDtd && (value == null ? (((VerDtd) o).value == null) : value.equals(((VerDtd) o).value));
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
