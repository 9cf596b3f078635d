package com.talletia.zdm.syncml.model;

/**
 * SyncML CmdID / MsgID value.
 */
public class MessageId {
    private final String value;

    public MessageId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageId && (value == null ? (((MessageId) o).value == null) : value.equals(((MessageId) o).value));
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
