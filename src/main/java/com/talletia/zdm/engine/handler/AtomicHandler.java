/*
 * Runs the children of an Atomic as one unit. It switches the tree handler to add mode, runs the
 * children through a CommandChainTask and checks their statuses. When none is 300 or above, the
 * tree is committed and reopened. Otherwise the tree is rolled back and each successful child
 * status is rewritten to 216. The Atomic itself then gets 200 or 507.
 */
package com.talletia.zdm.engine.handler;

import com.talletia.zdm.command.DmCommandFactory;
import com.talletia.zdm.syncml.model.AtomicCommand;
import com.talletia.zdm.syncml.model.CommandData;
import com.talletia.zdm.syncml.model.BatchCommand;
import com.talletia.zdm.syncml.model.CommandSource;
import com.talletia.zdm.syncml.model.SyncCommand;

import java.util.List;

/**
 * Atomic: the children run in transaction mode; all succeed and are kept, or the tree is rolled
 * back, the children answer 216 (atomic roll back OK) and the Atomic 507 (atomic failed).
 */
public class AtomicHandler extends AbstractSessionHandler {

    private final AtomicCommand atomic;

    public AtomicHandler(String sessionId, String server, AtomicCommand atomic) {
        super(server, sessionId, atomic);
        this.atomic = atomic;
    }

    @Override
    public boolean run2() {
        // Set before any child runs and cleared by resetMode after either commit or rollback, so
        // it covers every child command.
        commandRunner.setAddMode();
        CommandChainTask chain = new CommandChainTask(sessionId, serviceName,
                new CommandSource(atomic.getCmdId(), false, null,
                        atomic.getCommands().toArray(new SyncCommand[0])));
        chain.run2();
        List<SyncCommand> answers = chain.getResults();
        // the chain's own (Sequence) status is last: the Atomic gets its status below
        answers = answers.subList(0, Math.max(0, answers.size() - 1));
        boolean ok = true;
        for (SyncCommand answer : answers) {
            // Only BatchCommand answers carry a status code; other answers such as Results are
            // never checked.
            if (answer instanceof BatchCommand && ((BatchCommand) answer).getStatusCode() >= 300) {
                ok = false;
            }
        }
        if (ok) {
            commandRunner.commit();
            commandRunner.openTree();
        } else {
            commandRunner.rollback();
        }
        commandRunner.resetMode();
        for (SyncCommand answer : answers) {
            // Example: children answering 200 and 404 make ok false. The 200 is replaced by a 216
            // with the same target refs, and the 404 is kept as is.
            if (!ok && answer instanceof BatchCommand && ((BatchCommand) answer).getStatusCode() < 300) {
                BatchCommand done = (BatchCommand) answer;
                BatchCommand undone = DmCommandFactory.createAlCommand(null, done.getMsgRef(),
                        done.getCmdRef(), done.getCmd(), null, 216);
                undone.setData(done.getTargetRefs().toArray(new CommandData[0]));
                answer = undone;
            }
            // getResults hands back this handler's own list, so the add lands in it. Each call
            // also first flushes any pending statuses.
            getResults().add(answer);
        }
        // Added after the children, so the Atomic's own status follows theirs at the next
        // getResults call.
        addStatus(null, ok ? 200 : 507);
        return ok;
    }
}
