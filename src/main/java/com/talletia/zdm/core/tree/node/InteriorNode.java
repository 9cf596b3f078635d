/*
 * Interior tree node that requires a name, reports itself as not a leaf, and gives its child names
 * joined by slashes as its value.
 */
package com.talletia.zdm.core.tree.node;

import com.talletia.zdm.tree.property.AclRecord;
import com.talletia.zdm.tree.property.NodeException;

/**
 * Interior node: holds the names of its children, no value.
 */
public class InteriorNode extends DmNode {

    public InteriorNode(String name, int scope, String type, AclRecord acl) throws NodeException {
        super(name, "node", scope, type, acl);
        if (name == null) {
            throw new NodeException("interior node without a name");
        }
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public String getStringValue() {
        // Example: children "a" and "b" give "a/b".
        return String.join("/", mChildNames);
    }
}
