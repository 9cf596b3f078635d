package com.talletia.zdm.syncml.model;

/**
 * &lt;Add&gt;.
 */
public class ItemListCommand extends Command {
    /**
     * Add command: it adds nothing to the base command and only supplies the element name "Add".
     */
    public ItemListCommand(MessageId cmdId, boolean noResp, Cred cred, AuthMeta meta, CommandItem[] items) {
        super(cmdId, noResp, cred, meta, items);
    }

    @Override
    public String getName() {
        return "Add";
    }
}
