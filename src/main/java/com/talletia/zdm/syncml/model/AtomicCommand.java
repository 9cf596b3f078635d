package com.talletia.zdm.syncml.model;

/**
 * &lt;Atomic&gt;: commands that succeed or fail together.
 */
public class AtomicCommand extends CommandSource {
    public AtomicCommand(MessageId cmdId, boolean noResp, AuthMeta meta, SyncCommand[] commands) {
        super(cmdId, noResp, meta, commands);
    }

    @Override
    public String getName() {
        return "Atomic";
    }
}
