package com.talletia.zdm.core.tree.store;

import com.talletia.zdm.core.tree.node.DmNode;

/**
 * Access check run by the tree store before each command on a node.
 */
public interface NodeValidator {

    void checkAccess(DmNode node, int command) throws TreeException;

    void setPrincipal(String principal);

    void setOperation(int operation);
}
