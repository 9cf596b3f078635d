package com.talletia.zdm.tree.property;

/**
 * A node could not be built or changed (bad format, value on an interior node...).
 */
public class NodeException extends Exception {

    public NodeException(String message) {
        super(message);
    }
}
