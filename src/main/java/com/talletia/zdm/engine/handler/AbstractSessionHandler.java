package com.talletia.zdm.engine.handler;

import com.talletia.zdm.engine2.tree.callback.ResultCallback;
import com.talletia.zdm.syncml.model.BatchCommand;
import com.talletia.zdm.syncml.model.CommandData;
import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.Results;
import com.talletia.zdm.syncml.model.SyncCommand;
import com.talletia.zdm.tree.operation.DmTreeHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the command processors: runs the items of one command through the tree handler,
 * collects the per-item result codes, and answers with one Status per result code (items as
 * TargetRefs) plus one Results with the items the tree gave back (Get).
 */
public abstract class AbstractSessionHandler implements CommandProcessor, ResultCallback {

    /** Principal (server id) the ACLs are checked against. */
    protected String serviceName;
    /** MsgID of the server message (MsgRef of the answer). */
    protected String sessionId;
    protected int statusCode = 200;
    protected DmTreeHandler commandRunner = DmTreeHandler.getInstance();
    protected SyncCommand command;

    private final StatusBatchBuilder statusBuilder = new StatusBatchBuilder();
    private final List<SyncCommand> results = new ArrayList<>();
    private final List<CommandItem> resultItems = new ArrayList<>();

    protected AbstractSessionHandler(String serviceName, String sessionId, SyncCommand command) {
        this.serviceName = serviceName;
        this.sessionId = sessionId;
        this.command = command;
    }

    public abstract boolean run2();

    @Override
    public void process() {
        run2();
    }

    @Override
    public int onResult(String uri, int status, List<?> items) {
        statusCode = status;
        statusBuilder.addItem(uri, status);
        if (items != null) {
            for (Object item : items) {
                if (item instanceof CommandItem) {
                    resultItems.add((CommandItem) item);
                }
            }
        }
        return status;
    }

    public void addStatus(String uri, int code, List<?> items) {
        onResult(uri, code, items);
    }

    public void addStatus(String uri, int code) {
        onResult(uri, code, null);
    }

    /** The answer so far: pending statuses and results are appended on each call. */
    @Override
    public List<SyncCommand> getResults() {
        for (BatchCommand status : statusBuilder.buildBatches(sessionId, command)) {
            List<CommandData> refs = new ArrayList<>();
            for (CommandData ref : status.getTargetRefs()) {
                if (ref.getValue() != null) {
                    refs.add(ref);
                }
            }
            status.setData(refs.toArray(new CommandData[0]));
            results.add(status);
        }
        statusBuilder.clear();
        if (!resultItems.isEmpty()) {
            results.add(new Results(null, sessionId, command.getCmdId() == null ? null
                    : command.getCmdId().getValue(), null, resultItems.toArray(new CommandItem[0])));
            resultItems.clear();
        }
        return results;
    }
}
