/*
 * Exec command: it keeps the Correlator given at construction and returns it from getExecArgument,
 * with the element name "Exec". Everything else comes from the base command.
 */
package com.talletia.zdm.syncml.model;

/**
 * &lt;Exec&gt;; its Correlator is handed to the executed node.
 */
public class TreeSourceB extends Command {
    private final String correlator;

    public TreeSourceB(MessageId cmdId, boolean noResp, Cred cred, AuthMeta meta, CommandItem[] items,
            String correlator) {
        super(cmdId, noResp, cred, meta, items);
        this.correlator = correlator;
    }

    @Override
    public String getName() {
        return "Exec";
    }

    public String getExecArgument() {
        return correlator;
    }
}
