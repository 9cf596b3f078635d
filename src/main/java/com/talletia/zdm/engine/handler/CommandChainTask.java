/*
 * Executes a list of commands in order: each is turned into the handler for its type, that handler
 * is run, and its results are appended to this handler's own. When the first command is an Alert
 * whose handler ends with a status other than 200, the remaining commands are not run. Instead,
 * each of their items is given status 215. At the end, one overall status with no target is
 * recorded: 215 if any handler that ran returned false, otherwise 200.
 */
package com.talletia.zdm.engine.handler;

import com.talletia.zdm.syncml.model.Alert;
import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.CommandSource;
import com.talletia.zdm.syncml.model.DevInfoCommand;
import com.talletia.zdm.syncml.model.ItemListCommand;
import com.talletia.zdm.syncml.model.ItemProcessCommand;
import com.talletia.zdm.syncml.model.SyncCommand;
import com.talletia.zdm.syncml.model.TreeSourceA;
import com.talletia.zdm.syncml.model.TreeSourceB;
import com.talletia.zdm.syncml.model.TreeSourceC;
import com.talletia.zdm.util.Assert;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the contained commands in order.
 */
public class CommandChainTask extends AbstractSessionHandler {
    /**
     * Holds the session id, which is passed as the first argument to every sub-handler.
     */
    private String ownerName = "";
    private CommandSource commandList;

    public CommandChainTask(String sessionId, String server,
            CommandSource commands) {
        super(server, sessionId, commands);
        this.ownerName = sessionId;
        this.commandList = commands;
    }

    /**
     * Returns the item list for the seven supported command types and null for anything else; it
     * is used only for commands skipped after cancellation.
     */
    private ArrayList<CommandItem> addResult(SyncCommand subTask) {
        if (subTask instanceof ItemListCommand) {
            return ((ItemListCommand) subTask).getItems();
        } else if (subTask instanceof Alert) {
            return ((Alert) subTask).getItems();
        } else if (subTask instanceof ItemProcessCommand) {
            return ((ItemProcessCommand) subTask).getItems();
        } else if (subTask instanceof TreeSourceA) {
            return ((TreeSourceA) subTask).getItems();
        } else if (subTask instanceof TreeSourceB) {
            return ((TreeSourceB) subTask).getItems();
        } else if (subTask instanceof TreeSourceC) {
            return ((TreeSourceC) subTask).getItems();
        } else if (subTask instanceof DevInfoCommand) {
            return ((DevInfoCommand) subTask).getItems();
        }
        return null;
    }

    /**
     * The instanceof checks run in this order, so a command matching several types gets the first
     * matching handler. An unsupported type yields null, which the caller's assertion rejects.
     */
    private AbstractSessionHandler createSubTask(SyncCommand subTask) {
        if (subTask instanceof ItemListCommand) {
            return new ItemListHandler(this.ownerName, this.serviceName, (ItemListCommand) subTask);
        } else if (subTask instanceof Alert) {
            return new AlertHandler(this.ownerName, this.serviceName, (Alert) subTask);
        } else if (subTask instanceof ItemProcessCommand) {
            return new ItemProcessHandler(this.ownerName, this.serviceName, (ItemProcessCommand) subTask);
        } else if (subTask instanceof TreeSourceA) {
            return new PlainItemsTask(this.ownerName, this.serviceName, (TreeSourceA) subTask);
        } else if (subTask instanceof TreeSourceB) {
            return new ExecuteItemsTask(this.ownerName, this.serviceName, (TreeSourceB) subTask);
        } else if (subTask instanceof TreeSourceC) {
            return new TreePerformTask(this.ownerName, this.serviceName, (TreeSourceC) subTask);
        } else if (subTask instanceof DevInfoCommand) {
            return new CxItemsTask(this.ownerName, this.serviceName, (DevInfoCommand) subTask);
        }
        return null;
    }

    private boolean executeCommands() {
        List commands = this.commandList.getCommands();
        int len = commands.size();
        int statusCode = 200;
        boolean cancelExecuting  = false;
        for (int i = 0; i < len; i++) {
            AbstractSessionHandler cr = createSubTask(
                    (SyncCommand) commands.get(i));

            Assert.assertRequired(cr);
            if (!cancelExecuting) {
                // A false result from any run sets the overall status to 215, but the loop still
                // continues with the next command.
                if (!cr.run2()) {
                    statusCode = 215;
                }
            } else {
                // once cancelled, the items of the remaining commands only get status 215
                ArrayList<CommandItem> items = addResult(
                        (SyncCommand) commands.get(i));
                for (int k = 0; k < items.size(); k++) {
                    cr.addStatus(
                            items.get(k)
                            .getTarget().getUri(), 215, null);
                }
            }
            // Results are collected for skipped commands too, so their 215 item statuses are
            // included in this handler's results.
            getResults().addAll(cr.getResults());
            // a failing leading Alert cancels the commands after it
            if (i == 0) {
                if (commands.get(i) instanceof Alert) {
                    if (cr.statusCode != 200){
                        cancelExecuting= true;
                    }
                }
            }
        }
        addStatus(null, statusCode);
        // Always returns true; failures show only through the status codes.
        return true;
    }

    @Override
    public boolean run2() {
        return executeCommands();
    }
}
