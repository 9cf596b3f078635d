/*
 * Replace command: it adds nothing to the base command and only supplies the element name
 * "Replace".
 */
package com.talletia.zdm.syncml.model;

/**
 * &lt;Replace&gt;.
 */
public class DevInfoCommand extends Command {
    public DevInfoCommand(MessageId cmdId, boolean noResp, Cred cred, AuthMeta meta, CommandItem[] items) {
        super(cmdId, noResp, cred, meta, items);
    }

    @Override
    public String getName() {
        return "Replace";
    }
}
