package com.talletia.zdm.update;

/**
 * Exec contract of a FUMO management object: the engine calls it when the server Execs the node.
 * A non-zero result means the operation was accepted and runs on (202 Accepted).
 */
public interface FumoSessionContract {
    int execute(String rootUri, String correlator);
}
