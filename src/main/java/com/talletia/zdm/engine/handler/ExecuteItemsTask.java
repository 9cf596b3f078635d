/*
 * Runs the items of a TreeSourceB command one by one through the command runner's executeItem. The
 * command's exec argument is handed over with every item, and this handler's statusCode is logged
 * after each call.
 */
package com.talletia.zdm.engine.handler;

import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.TreeSourceB;
import com.talletia.zdm.util.log.Logger;

import java.util.ArrayList;

public class ExecuteItemsTask  extends AbstractSessionHandler{
    private TreeSourceB itemSource;

    public ExecuteItemsTask(String sessionId, String server, TreeSourceB items) {
        super(server, sessionId, items);
        this.itemSource = items;
    }

    private void processItem(CommandItem item) {
        Logger.debug("proccessItem:\t" + item.getTarget().getUri());
        // The runner receives this handler and the shared exec argument; the status logged on the
        // next line is whatever the runner left in statusCode.
        commandRunner.executeItem(
                this.serviceName, item, this, this.itemSource.getExecArgument());
        Logger.debug("proccessItem executeRet = \t" + this.statusCode);
    }

    /**
     * Returns false only when no command was supplied.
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
