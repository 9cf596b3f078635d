package com.talletia.zdm.c.proxy;

/**
 * Told when the active HTTP agent of the engine changes.
 */
public interface ConnectionListener {

    void onAgentChanged(HttpAgent agent);
}
