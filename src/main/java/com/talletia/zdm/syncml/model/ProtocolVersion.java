package com.talletia.zdm.syncml.model;

/**
 * SyncML &lt;VerProto&gt; value, e.g. "DM/1.2".
 */
public class ProtocolVersion {
    private final String value;

    public ProtocolVersion(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProtocolVersion && (value == null ? (((ProtocolVersion) o).value == null) : value.equals(((ProtocolVersion) o).value));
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
