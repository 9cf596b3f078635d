package com.talletia.zdm.syncml.model;

/**
 * A SyncML header value held as text; two values are equal when they are of the same kind and text.
 */
public abstract class StringValue {
    private final String value;

    protected StringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass()
                && (value == null ? ((StringValue) o).value == null : value.equals(((StringValue) o).value));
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
