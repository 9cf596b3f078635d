package com.talletia.zdm.protocol.tree.node;

/**
 * Reads the value of a dynamic DM tree node. With value == null it returns the value's length;
 * otherwise it fills value and returns 0.
 */
public interface ReadNodeHandler {
    int readNode(String path, int nuri, byte[] value);
}
