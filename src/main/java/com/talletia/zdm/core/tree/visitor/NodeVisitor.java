/*
 * Callback that takes a DmNode; TreeStore.readNode accepts one.
 */
package com.talletia.zdm.core.tree.visitor;

import com.talletia.zdm.core.tree.node.DmNode;

public interface NodeVisitor {

    void visit(DmNode node);
}
