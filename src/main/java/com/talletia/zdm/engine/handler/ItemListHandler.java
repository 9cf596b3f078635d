package com.talletia.zdm.engine.handler;

import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.ItemListCommand;

/**
 * Add: each item is added to the tree (a leaf, an interior node, or a TNDS subtree).
 */
public class ItemListHandler extends AbstractSessionHandler {

    private final ItemListCommand itemSource;

    public ItemListHandler(String sessionId, String server, ItemListCommand items) {
        super(server, sessionId, items);
        this.itemSource = items;
    }

    @Override
    public boolean run2() {
        for (CommandItem item : itemSource.getItems()) {
            commandRunner.performAdd(serviceName, item, this);
        }
        return true;
    }
}
