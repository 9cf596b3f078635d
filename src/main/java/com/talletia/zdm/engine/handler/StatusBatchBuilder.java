/*
 * Collects item names per status code and turns each group into one status batch for a given
 * command.
 */
package com.talletia.zdm.engine.handler;

import com.talletia.zdm.command.DmCommandFactory;
import com.talletia.zdm.syncml.model.BatchCommand;
import com.talletia.zdm.syncml.model.CommandData;
import com.talletia.zdm.syncml.model.SyncCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StatusBatchBuilder {
    /**
     * Maps each status code to its item names in insertion order. HashMap iteration leaves the
     * order of the built batches unspecified.
     */
    Map<Integer, List<CommandData>> itemsByStatus = new HashMap<>();

    private CommandData createItem(String itemName) {
        return new CommandData(itemName);
    }

    /**
     * Builds one batch per status. The id defaults to "1" through createAlCommand, the target text
     * is the command's id value, the command name fills the next slot, and the status becomes the
     * alert code. For example, adding a and b with 200 and c with 215 yields two batches, holding
     * [a, b] and [c].
     */
    List<BatchCommand> buildBatches(String sessionId, SyncCommand command) {
        List<BatchCommand> batches = new ArrayList<>();
        for (Integer intValue : this.itemsByStatus.keySet()) {
            int status = intValue.intValue();
            BatchCommand batch = DmCommandFactory.createAlCommand(null, sessionId, command.getCmdId().getValue(), command.getName(), new CommandData(""), status);
            batch.setData(this.itemsByStatus.get(Integer.valueOf(status)).toArray(new CommandData[0]));
            batches.add(batch);
        }
        return batches;
    }

    /**
     * Empties all groups so the builder can collect for another command.
     */
    void clear() {
        this.itemsByStatus.clear();
    }

    void addItem(String itemName, int status) {
        List<CommandData> items;
        if (this.itemsByStatus.containsKey(Integer.valueOf(status))) {
            this.itemsByStatus.get(Integer.valueOf(status)).add(createItem(itemName));
            return;
        }
        items = new ArrayList<>();
        items.add(createItem(itemName));
        this.itemsByStatus.put(Integer.valueOf(status), items);
    }
}
