package com.talletia.zdm.syncml.model;

/**
 * &lt;Results&gt;: the answer to a Get, referring to its message and command.
 */
public class Results extends Command {
    private final String msgRef;
    private final String cmdRef;

    public Results(MessageId cmdId, String msgRef, String cmdRef, AuthMeta meta, CommandItem[] items) {
        super(cmdId, false, null, meta, items);
        this.msgRef = msgRef;
        this.cmdRef = cmdRef;
    }

    @Override
    public String getName() {
        return "Results";
    }

    public String getMsgRef() {
        return msgRef;
    }

    public String getCmdRef() {
        return cmdRef;
    }
}
