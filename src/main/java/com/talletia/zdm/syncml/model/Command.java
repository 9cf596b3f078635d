/*
 * Base for commands that carry Items. The constructor passes the CmdID up, keeps NoResp, Cred and
 * Meta as given, and copies the item array into its own list in order.
 */
package com.talletia.zdm.syncml.model;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A command carrying Items: CmdID, NoResp, Cred, Meta, Item*.
 */
public abstract class Command extends IdentifiedCommand {
    private final boolean noResp;
    private final Cred cred;
    private final AuthMeta meta;
    private final ArrayList<CommandItem> items = new ArrayList<CommandItem>();

    protected Command(MessageId cmdId, boolean noResp, Cred cred, AuthMeta meta, CommandItem[] items) {
        super(cmdId);
        this.noResp = noResp;
        this.cred = cred;
        this.meta = meta;
        // A null array leaves the item list empty instead of failing.
        if (items != null) {
            this.items.addAll(Arrays.asList(items));
        }
    }

    public Boolean getNoResp() {
        return noResp;
    }

    public Cred getCred() {
        return cred;
    }

    public AuthMeta getMeta() {
        return meta;
    }

    public ArrayList<CommandItem> getItems() {
        return items;
    }
}
