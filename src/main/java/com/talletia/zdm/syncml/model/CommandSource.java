/*
 * Models a Sequence. It is a CmdID-identified command holding NoResp, Meta and an ordered list of
 * nested commands copied from the constructor array. getName gives the element name the command is
 * known by.
 */
package com.talletia.zdm.syncml.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * &lt;Sequence&gt;: commands run in order.
 */
public class CommandSource extends IdentifiedCommand {
    private final boolean noResp;
    private final AuthMeta meta;
    private final ArrayList<SyncCommand> commands = new ArrayList<SyncCommand>();

    public CommandSource(MessageId cmdId, boolean noResp, AuthMeta meta, SyncCommand[] commands) {
        super(cmdId);
        this.noResp = noResp;
        this.meta = meta;
        // A null array yields an empty sequence rather than an error.
        if (commands != null) {
            this.commands.addAll(Arrays.asList(commands));
        }
    }

    @Override
    public String getName() {
        return "Sequence";
    }

    public Boolean getNoResp() {
        return noResp;
    }

    public AuthMeta getMeta() {
        return meta;
    }

    public List<SyncCommand> getCommands() {
        return commands;
    }
}
