/*
 * Runs a TreeSourceA command by handing each item, in order, to the command runner's
 * processPlainItem with the service name and this handler.
 */
package com.talletia.zdm.engine.handler;

import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.TreeSourceA;
import com.talletia.zdm.util.log.Logger;

import java.util.ArrayList;

public class PlainItemsTask extends AbstractSessionHandler {

    private TreeSourceA itemSource;

    public PlainItemsTask(String sessionId, String serviceName, TreeSourceA items) {
        super(serviceName, sessionId, items);
        this.itemSource = items;
    }

    private void processItem(CommandItem item) {
        Logger.debug(this, "proccessItem:\t" + item.getTarget().getUri());
        this.commandRunner.processPlainItem(serviceName, item, this);
    }

    /**
     * itemSource must be non-null, because getItems is called on it without a check. The result is
     * always true.
     */
    private boolean processItems() {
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
