/*
 * Runs a TreeSourceC command by passing each item, in order, to the command runner's
 * performTreeItem with the service name and this handler.
 */
package com.talletia.zdm.engine.handler;

import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.TreeSourceC;
import com.talletia.zdm.util.log.Logger;

import java.util.ArrayList;

public class TreePerformTask  extends AbstractSessionHandler{
    private TreeSourceC itemSource;

    public TreePerformTask(String sessionId, String server, TreeSourceC items) {
        super(server, sessionId, items);
        this.itemSource = items;
    }

    private void processItem(CommandItem item) {
        Logger.debug(this, "proccessItem:\t" + item.getTarget().getUri());
        // Prints the runner reference to standard output for every item, alongside the debug log.
        System.out.println("xxxxx treePerfrom = " + commandRunner);
        commandRunner.performTreeItem(this.serviceName, item, this);
    }

    /**
     * Returns false when no command was supplied, and true otherwise, whatever the per-item
     * outcomes.
     */
    private boolean processItems() {
        if (this.itemSource == null) {
            return false;
        }
        ArrayList<CommandItem> items = this.itemSource.getItems();
        for (int i = 0; i < items.size(); i++) {
            processItem(items.get(i));
        }
        return true;
    }

    @Override
    public boolean run2() {
        return processItems();
    }

}
