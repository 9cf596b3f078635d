package com.talletia.zdm.syncml.model;

/**
 * A command looked up by its CmdID.
 */
public abstract class IdentifiedCommand extends SyncCommand {
    protected IdentifiedCommand(MessageId cmdId) {
        super(cmdId);
    }

    public MessageId getId() {
        return getCmdId();
    }
}
