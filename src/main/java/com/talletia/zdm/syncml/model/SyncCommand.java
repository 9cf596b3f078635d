package com.talletia.zdm.syncml.model;

/**
 * Base of every SyncBody element: its element name and CmdID.
 */
public abstract class SyncCommand {
    private MessageId cmdId;

    protected SyncCommand(MessageId cmdId) {
        this.cmdId = cmdId;
    }

    /** The element name, e.g. "Alert" or "Status". */
    public abstract String getName();

    public MessageId getCmdId() {
        return cmdId;
    }

    /** Sets the CmdID. */
    public void setMsgId(MessageId cmdId) {
        this.cmdId = cmdId;
    }
}
