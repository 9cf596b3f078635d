/*
 * Handles Copy by passing each item to the tree handler's performCopy, with this handler as the
 * callback that gathers each item's status for the answer.
 */
package com.talletia.zdm.engine.handler;

import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.ItemProcessCommand;

/**
 * Copy: each item copies its Source node to its Target.
 */
public class ItemProcessHandler extends AbstractSessionHandler {

    private final ItemProcessCommand itemSource;

    public ItemProcessHandler(String sessionId, String server, ItemProcessCommand items) {
        super(server, sessionId, items);
        this.itemSource = items;
    }

    @Override
    public boolean run2() {
        for (CommandItem item : itemSource.getItems()) {
            commandRunner.performCopy(serviceName, item, this);
        }
        // True whatever the items' outcomes; failures show only in the per-item statuses.
        return true;
    }
}
