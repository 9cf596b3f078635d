package com.talletia.zdm.protocol.tree.node;

/**
 * Writes the first len bytes of value to a dynamic DM tree node. Returns 0 on success.
 */
public interface WriteNodeHandler {
    int writeNode(String path, int nuri, byte[] value, int len);
}
