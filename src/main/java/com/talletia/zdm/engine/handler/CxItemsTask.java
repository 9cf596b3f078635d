/*
 * Runs a device-info command by passing each of its items, in list order, to the command runner's
 * processCxItem together with the service name and this handler.
 */
package com.talletia.zdm.engine.handler;

import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.DevInfoCommand;
import com.talletia.zdm.util.log.Logger;

import java.util.ArrayList;

public class CxItemsTask  extends AbstractSessionHandler{
    private DevInfoCommand itemSource;

    public CxItemsTask(String sessionId, String server, DevInfoCommand items) {
        super(server, sessionId, items);
        this.itemSource = items;
    }

    private void processItem(CommandItem item) {
        Logger.debugTagged("cx", "proccessItem:\t" + item.getTarget().getUri());
        commandRunner.processCxItem(
                this.serviceName, item, this);
    }

    /**
     * Returns false without doing any work when no command was supplied, and true otherwise.
     * Per-item outcomes are left to the runner, which receives this handler.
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
