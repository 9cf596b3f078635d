/*
 * Holds one Status: the references to the answered command, its result Data, optional refs,
 * credentials, challenge and items. Both constructors copy the given arrays into lists, so null
 * arrays become empty lists, and the getters return those live lists. getStatusCode parses the
 * Data text on each call.
 */
package com.talletia.zdm.syncml.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * &lt;Status&gt;: the result code (Data) for the command CmdRef of message MsgRef, with optional
 * TargetRef/SourceRef lists, Cred, Chal and Items.
 */
public class BatchCommand extends IdentifiedCommand {
    public static final String NAME = "Status";

    private final String msgRef;
    private final String cmdRef;
    private final String cmd;
    /**
     * Not final, because setData swaps in a new list.
     */
    private List<CommandData> targetRefs = new ArrayList<CommandData>();
    private final List<SourceRef> sourceRefs = new ArrayList<SourceRef>();
    private final Cred cred;
    private final AuthHeader chal;
    private final IntValue data;
    private final ArrayList<CommandItem> items = new ArrayList<CommandItem>();

    public BatchCommand(MessageId cmdId, String msgRef, String cmdRef, String cmd, CommandData[] targetRefs,
            SourceRef[] sourceRefs, Cred cred, AuthHeader chal, IntValue data, CommandItem[] items) {
        super(cmdId);
        this.msgRef = msgRef;
        this.cmdRef = cmdRef;
        this.cmd = cmd;
        // A null array leaves the list empty; a null element inside an array is kept.
        if (targetRefs != null) {
            this.targetRefs.addAll(Arrays.asList(targetRefs));
        }
        if (sourceRefs != null) {
            this.sourceRefs.addAll(Arrays.asList(sourceRefs));
        }
        this.cred = cred;
        this.chal = chal;
        this.data = data;
        if (items != null) {
            this.items.addAll(Arrays.asList(items));
        }
    }

    public BatchCommand(MessageId cmdId, String msgRef, String cmdRef, String cmd, CommandData targetRef,
            SourceRef sourceRef, Cred cred, AuthHeader chal, IntValue data, CommandItem[] items) {
        // A single null ref becomes an empty list, not a list holding null.
        this(cmdId, msgRef, cmdRef, cmd, targetRef == null ? null : new CommandData[] { targetRef },
                sourceRef == null ? null : new SourceRef[] { sourceRef }, cred, chal, data, items);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getMsgRef() {
        return msgRef;
    }

    public String getCmdRef() {
        return cmdRef;
    }

    public String getCmd() {
        return cmd;
    }

    public List<CommandData> getTargetRefs() {
        return targetRefs;
    }

    /** Replaces the TargetRefs. */
    public void setData(CommandData[] targetRefs) {
        // The array is copied into a new list, so later changes to the array do not reach this
        // status.
        this.targetRefs = new ArrayList<CommandData>(Arrays.asList(targetRefs));
    }

    public List<SourceRef> getSourceRefs() {
        return sourceRefs;
    }

    public Cred getCred() {
        return cred;
    }

    public AuthHeader getChal() {
        return chal;
    }

    public AuthHeader getChallenge() {
        return chal;
    }

    public IntValue getData() {
        return data;
    }

    public ArrayList<CommandItem> getItems() {
        return items;
    }

    /** The status code, or -1 when the Data is missing or not a number. */
    public int getStatusCode() {
        // The Data text is trimmed before parsing, so " 200 " gives 200; missing Data or text such
        // as "OK" gives -1.
        if (data == null || data.getData() == null) {
            return -1;
        }
        try {
            return Integer.parseInt(data.getData().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
