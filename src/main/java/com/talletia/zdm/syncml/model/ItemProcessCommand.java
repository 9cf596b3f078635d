package com.talletia.zdm.syncml.model;

/**
 * &lt;Copy&gt;.
 */
public class ItemProcessCommand extends Command {
    /**
     * Copy command: it adds nothing to the base command and only supplies the element name "Copy".
     */
    public ItemProcessCommand(MessageId cmdId, boolean noResp, Cred cred, AuthMeta meta, CommandItem[] items) {
        super(cmdId, noResp, cred, meta, items);
    }

    @Override
    public String getName() {
        return "Copy";
    }
}
