package com.talletia.zdm.engine.tree.store;

/**
 * Path-based access to tree values (implemented by DmTreeHandler).
 */
public interface StateSerializer {

    String read(String path);

    void write(String path, String value);
}
