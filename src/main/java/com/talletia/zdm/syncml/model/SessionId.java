package com.talletia.zdm.syncml.model;

/**
 * SyncML &lt;SessionID&gt; value.
 */
public class SessionId {
    private final String value;

    public SessionId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionId && (value == null ? (((SessionId) o).value == null) : value.equals(((SessionId) o).value));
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
