package com.talletia.zdm.syncml.model;

/**
 * &lt;Get&gt;.
 */
public class TreeSourceC extends Command {
    /**
     * Get command: it adds nothing to the base command and only supplies the element name "Get".
     */
    public TreeSourceC(MessageId cmdId, boolean noResp, Cred cred, AuthMeta meta, CommandItem[] items) {
        super(cmdId, noResp, cred, meta, items);
    }

    @Override
    public String getName() {
        return "Get";
    }
}
