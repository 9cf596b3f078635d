/*
 * Declares the operations on the management tree. They cover opening and closing it, reading,
 * adding, replacing, copying and deleting nodes by path, running commands, and committing or
 * flushing changes. Each operation names its node by a path string. Failures come back as
 * TreeException, whose status code is what the item reports to the server.
 */
package com.talletia.zdm.core.tree.store;

import com.talletia.zdm.core.tree.TreeNode;
import com.talletia.zdm.core.tree.node.DmNode;
import com.talletia.zdm.core.tree.visitor.NodeVisitor;
import com.talletia.zdm.mgmt.tree.MgmtTree;
import com.talletia.zdm.tree.property.AclRecord;
import com.talletia.zdm.tree.property.NodeException;

/**
 * The management tree store (implemented by DmTreeManager). Transaction mode 2 = atomic.
 */
public interface TreeStore {

    void openTree() throws TreeException;

    void closeTree() throws TreeException;

    void setTransactionMode(int mode);

    /**
     * The validator is installed as the store's listener.
     */
    void setListener(NodeValidator validator);

    void deleteNode(String path) throws TreeException;

    void readNode(String path, NodeVisitor visitor) throws TreeException;

    void addNode(String path, DmNode node) throws TreeException;

    /**
     * Adds a whole MgmtTree under path, where addNode adds a single DmNode.
     */
    void addNodes(String path, MgmtTree tree) throws TreeException;

    void executeCommand(String path, String data, String correlator) throws TreeException;

    /**
     * Can fail with NodeException as well as TreeException.
     */
    void copyNode(String source, String target, boolean recursive) throws NodeException, TreeException;

    DmNode getNode(String path) throws TreeException;

    void replaceNode(String path, DmNode node) throws NodeException, TreeException;

    /**
     * Describes the node at path as an MgmtTree rather than a DmNode.
     */
    MgmtTree getMetadata(String path) throws TreeException;

    void commit() throws TreeException;

    AclRecord getAclForPath(String path) throws TreeException;

    void flush() throws TreeException;

    /**
     * Gives the node at path wrapped in its TreeNode, where getNode gives the bare DmNode.
     */
    TreeNode<DmNode> getTreeNode(String path) throws TreeException;
}
