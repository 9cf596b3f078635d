package com.talletia.zdm.syncml.model;

/**
 * &lt;Delete&gt;.
 */
public class TreeSourceA extends Command {
    /**
     * Delete command: it adds nothing to the base command and only supplies the element name
     * "Delete".
     */
    public TreeSourceA(MessageId cmdId, boolean noResp, Cred cred, AuthMeta meta, CommandItem[] items) {
        super(cmdId, noResp, cred, meta, items);
    }

    @Override
    public String getName() {
        return "Delete";
    }
}
