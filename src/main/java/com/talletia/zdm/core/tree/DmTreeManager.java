/*
 * Keeps an in-memory management tree of DmNode values, loaded and saved through XmlTreeLoader, and
 * serves path-based read, add, replace, delete, copy, execute, ACL and metadata requests on it.
 * Most public operations first resolve the path with the inherited findByPath and then ask the
 * NodeValidator given to setListener to check access on the target node or its parent. Only after
 * that do they change the TreeNode structure. When the transaction mode is 2, delete, add and
 * replace are recorded in the AtomicTransaction journal before the tree changes, and copy is
 * recorded after it. In that mode commit saves and clears the tree and completes the transaction,
 * while flush rolls the transaction back and reloads the tree. openTree and setListener must both
 * have run before any path operation, because those operations read the root and call the listener
 * directly.
 */
package com.talletia.zdm.core.tree;

import com.talletia.zdm.util.Assert;
import com.talletia.zdm.util.log.Logger;
import com.talletia.zdm.core.tree.atomic.AtomicTransaction;
import com.talletia.zdm.core.tree.exec.ExecDispatcher;
import com.talletia.zdm.core.tree.loader.XmlTreeLoader;
import com.talletia.zdm.tree.property.AclRecord;
import com.talletia.zdm.tree.property.CommandAcl;
import com.talletia.zdm.core.tree.node.DmNode;
import com.talletia.zdm.core.tree.node.InteriorNode;
import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.tree.property.LeafNode;
import com.talletia.zdm.tree.property.NodeException;
import com.talletia.zdm.tree.property.NodeProperties;
import com.talletia.zdm.core.tree.store.NodeValidator;
import com.talletia.zdm.core.tree.store.TreeException;
import com.talletia.zdm.core.tree.store.TreeStore;
import com.talletia.zdm.core.tree.visitor.NodeVisitor;
import com.talletia.zdm.syncml.model.VerDtd;
import com.talletia.zdm.mgmt.tree.MgmtTree;
import com.talletia.zdm.mgmt.tree.Node;

import java.util.List;

public class DmTreeManager extends NodeTree<DmNode> implements TreeStore
{

    /**
     * Shared ExecDispatcher instance; executeCommand asks it whether a node may run and then hands
     * it the command.
     */
    private static final ExecDispatcher settings = ExecDispatcher.getInstance();
    /**
     * Access checker used before reads and changes; it stays null until setListener is called.
     */
    private NodeValidator listener;
    /**
     * Journal holder bound to this manager; it is used only while transactionMode is 2.
     */
    private AtomicTransaction transaction = new AtomicTransaction(this);
    /**
     * Only the value 2 is tested; it turns on journaling, commit and rollback.
     */
    private int transactionMode;

    public DmTreeManager()
    {
    }

    /**
     * Pre-order walk: the visitor sees each node before any of its descendants.
     */
    private void collectNodes(TreeNode<DmNode> treeNode, NodeVisitor nodeVisitor)
    {
        nodeVisitor.visit(treeNode.getValue());
        for (TreeNode<DmNode> child : treeNode.getChildren())
        {
            collectNodes(child, nodeVisitor);
        }
    }

    /**
     * Converts the subtree with toTndsNode(i) and nests each converted child in its converted
     * parent's child list, so the output has the same shape as the subtree; the same flags i apply
     * at every depth.
     */
    private void collectNodesInto(TreeNode<DmNode> treeNode, List<Node> nodes, int i)
    {
        Node node = treeNode.getValue().toTndsNode(i);
        nodes.add(node);
        for (TreeNode<DmNode> child : treeNode.getChildren())
        {
            collectNodesInto(child, node.getChildren(), i);
        }
    }

    /**
     * Rebuilds TNDS nodes under treeNode, recursing so that the nesting matches the input lists.
     */
    private void buildNodes(List<Node> nodes, TreeNode<DmNode> treeNode) throws NodeException
    {
        for (Node node : nodes)
        {
            TreeNode<DmNode> child = new TreeNode<>();
            DmNode node2 = DmNode.fromTndsNode(node);
            // Every node built here gets a fresh CommandAcl constructed with 63.
            CommandAcl commandAcl = new CommandAcl(63);
            node2.setCommandAcl(commandAcl);
            child.setValue(node2);
            treeNode.addChild(child);
            // The child is attached before setPath so that its name is joined to the parent's
            // path; for example, parent "./A" and name "B" give "./A/B".
            child.setPath(node2.getName());
            // Copies the composed full path into the DmNode so that the node value and the tree
            // node agree.
            node2.setPath(child.getPath());
            buildNodes(node.getChildren(), child);
        }

    }

    /**
     * Climbs parent links until a node carries a non-null AclRecord and returns the nearest one,
     * so an ACL set on an ancestor applies to its descendants.
     */
    private AclRecord findAcl(TreeNode<DmNode> treeNode)
    {
        AclRecord aclRecord = treeNode.getValue().getAcl();
        if (aclRecord != null)
        {
            return aclRecord;
        }
        else
        {
            return findAcl(treeNode.getParent());
        }
    }

    /**
     * On a hit this returns the node itself; on a miss it returns the deepest ancestor of path,
     * creating any missing ones, and never a node for path itself, which is what addNode relies on
     * to get the parent.
     */
    private TreeNode<DmNode> findOrCreateNode(String path)
    {
        TreeNode<DmNode> tn = findByPath(path);
        if (tn != null)
        {
            return tn;
        }

        return createIntermediates(path);
    }

    /**
     * Walks down one '/'-separated prefix at a time. For example, with a root path "." and s
     * "./A/B/C", the prefixes are "./A" and then "./A/B", and the loop returns "./A/B" because no
     * '/' follows "C".
     */
    private TreeNode<DmNode> createIntermediates(String s)
    {
        TreeNode<DmNode> treeNode = getRoot();
        while (true)
        {
            // The search starts one character past the current node's path so that the slash
            // ending the current prefix is skipped and the next one is found.
            int i = s.indexOf('/', treeNode.getPath().length() + 1);
            if (i == -1)
            {
                return treeNode;
            }
            String s2 = s.substring(0, i);
            // The lookup starts at the current node, so only its subtree is searched.
            TreeNode<DmNode> tn2 = findNode(s2, treeNode);
            if (tn2 == null)
            {
                tn2 = new TreeNode<>();
                // Missing levels are filled with interior placeholder nodes that have the same
                // command ACL as nodes built from TNDS.
                tn2.setValue(createPlaceholder(s2));
                tn2.getValue().setCommandAcl(new CommandAcl(63));
                // setPath runs before addChild while no parent is set, so the full prefix is
                // stored unchanged instead of being joined to the parent path.
                tn2.setPath(s2);
                treeNode.addChild(tn2);
                ((InteriorNode) treeNode.getValue()).addChildName(tn2.getValue().getName());
            }
            treeNode = tn2;
        }
    }

    /**
     * Builds an InteriorNode named by the full prefix s; it returns null if the constructor
     * throws.
     */
    private DmNode createPlaceholder(String s)
    {
        InteriorNode interiorNode = null;
        try
        {
            interiorNode = new InteriorNode(s, 1, null, null);
        }
        catch (NodeException e)
        {
            e.printStackTrace();
        }
        return interiorNode;
    }

    @Override
    public void openTree() throws TreeException
    {
        Logger.debug(this, "zcc_tree tasktree opening");
        // The loaded tree's root and source URI replace the current ones outright.
        NodeTree<DmNode> dmTree = XmlTreeLoader.getInstance().loadTree();
        setRoot(dmTree.getRoot());
        setSourceUri(dmTree.getSourceUri());
    }

    @Override
    public void setTransactionMode(int i)
    {
        transactionMode = i;
    }

    @Override
    public void setListener(NodeValidator nodeSecurityValidator)
    {
        Assert.assertNotNull(nodeSecurityValidator);
        listener = nodeSecurityValidator;
    }

    @Override
    public void deleteNode(String s) throws TreeException
    {
        TreeNode<DmNode> tn = findByPath(s);
        if (tn == null)
        {
            throw new TreeException(s, 404, "node not found");
        }
        else
        {
            // Access is checked on the node being deleted, not on its parent.
            listener.checkAccess(tn.getValue(), 8);
            if (transactionMode == 2)
            {
                transaction.getJournal().recordDelete(s);
            }
            // The parent drops every child whose stored path equals s exactly.
            tn.getParent().removeChildByPath(s);
            return;
        }
    }

    @Override
    public void readNode(String s, NodeVisitor nodeVisitor) throws TreeException
    {
        TreeNode<DmNode> tn = findByPath(s);
        if (tn == null)
        {
            throw new TreeException(s, 404, "node not found");
        }
        // Access is checked only on the top node, and the visitor then sees its whole subtree.
        listener.checkAccess(tn.getValue(), 1);
        collectNodes(tn, nodeVisitor);
    }

    @Override
    public void addNode(String s, DmNode treeNode) throws TreeException
    {
        // A duplicate path is rejected with 418 before any intermediate nodes are created.
        if (findByPath(s) != null)
        {
            throw new TreeException(s, 418, "node already exists");
        }
        // Because s is known to be absent, this yields the parent, creating missing ancestors, and
        // the access check applies to that parent.
        TreeNode<DmNode> parentNode = findOrCreateNode(s);
        listener.checkAccess(parentNode.getValue(), 2);
        if (transactionMode == 2)
        {
            transaction.getJournal().recordAdd(s, false);
        }
        TreeNode<DmNode> treeNode2 = new TreeNode<>();
        treeNode2.setValue(treeNode);
        // The path is set before attaching, so the stored path is exactly s.
        treeNode2.setPath(s);
        parentNode.addChild(treeNode2);
        ((InteriorNode) parentNode.getValue()).addChildName(treeNode2.getValue().getName());
    }

    @Override
    public void addNodes(String s, MgmtTree mgmtTree) throws TreeException
    {
        TreeNode<DmNode> treeNode = findByPath(s);
        if (treeNode == null)
        {
            throw new TreeException(s, 404, "node not found");
        }
        listener.checkAccess(treeNode.getValue(), 2);
        try
        {
            // Builds the TNDS subtree beneath the existing node at s.
            buildNodes(mgmtTree.getNodes(), treeNode);
        }
        catch (NodeException e)
        {
            Logger.errorWithThrowable(this, "add tnds error...", e);
            // Any NodeException becomes a 500; nodes attached before the failure remain in the
            // tree.
            throw new TreeException(s, 500, "create node failed...");
        }
    }

    @Override
    public void executeCommand(String s, String s1, String s2) throws TreeException
    {
        TreeNode<DmNode> tn = findByPath(s);
        if (tn == null)
        {
            throw new TreeException(s, 404, "node not found");
        }
        listener.checkAccess(tn.getValue(), 16);
        try
        {
            // When canExecute is false the call returns without error; any exception from the
            // dispatcher is reported as 405.
            if (settings.canExecute(tn.getValue()))
            {
                // s1 is converted with the platform default charset.
                settings.execute(s, s1.getBytes(), s2);
            }
            return;
        }
        catch (Exception e)
        {
            throw new TreeException(s, 405, "command not allowed");
        }
    }

    @Override
    public void copyNode(String s, String targetPath, boolean flag) throws NodeException, TreeException {
      // getNode checks read access on the source and refreshes it before the clone is taken.
      DmNode treeNode = (DmNode)(getNode(s)).clone();
      if (treeNode == null) {
        throw new TreeException(s, 500, "source node can not be clone...");
      }
      treeNode.setUri(targetPath);
      // An existing target is overwritten through replaceNode, which keeps the target's ACL,
      // command ACL and scope; otherwise the target is created through addNode.
      if (findByPath(targetPath) == null) {
        addNode(targetPath, treeNode);
      } else {
        replaceNode(targetPath, treeNode);
      } 
      // In mode 2, addNode or replaceNode has already journaled its own entry, so a copy leaves
      // two journal entries.
      if (this.transactionMode == 2)
        this.transaction.getJournal().recordCopy(s, targetPath); 
    }

    @Override
    public DmNode getNode(String s) throws TreeException
    {
        TreeNode<DmNode> treeNode = findByPath(s);
        if (treeNode == null)
        {
            throw new TreeException(s, 404, "node not found");
        }
        listener.checkAccess(treeNode.getValue(), 1);
        DmNode node = treeNode.getValue();
        // Stale values are refreshed in place before being returned.
        if (node.needsRefresh())
        {
            node.refresh();
        }
        return treeNode.getValue();
    }

    @Override
    public void closeTree()
    {
        Logger.info(this, "zcc_tree tasktree closing");
        // Does nothing when the tree is already closed; otherwise it saves first, then clears
        // every child list and drops the root.
        if (getRoot() != null)
        {
            XmlTreeLoader.getInstance().save(this);
            XmlTreeLoader.getInstance().reset();
            Logger.info("clear tree");
            removeChildren(getRoot());
            setRoot(null);
        }
    }

    @Override
    public void replaceNode(String s, DmNode treeNode) throws NodeException, TreeException
    {
        TreeNode<DmNode> treeNode1 = findByPath(s);
        if (treeNode1 == null)
        {
            throw new TreeException(s, 404, "node not found");
        }
        listener.checkAccess(treeNode1.getValue(), 4);
        if (transactionMode == 2)
        {
            transaction.getJournal().recordReplace(s, treeNode);
        }
        // The replacement inherits the old node's ACL, command ACL and scope, so a replace cannot
        // change permissions.
        treeNode.setAcl(treeNode1.getValue().getAcl());
        treeNode.setCommandAcl(treeNode1.getValue().getCommandAcl());
        treeNode.setScope(treeNode1.getValue().getScope());
        // For leaves, the value is also written through the engine's object manager under path s
        // before the tree is updated.
        if (treeNode instanceof LeafNode)
        {
            LeafNode leafNode = (LeafNode) treeNode;
            leafNode.setValue(leafNode.getValue());
            DmEngine.getInstance().getObjectManager().writeNode(s, leafNode.getValue());
        }
        // Only the value is swapped, so the TreeNode's children and path stay as they were.
        treeNode1.setValue(treeNode);
    }

    @Override
    public MgmtTree getMetadata(String s) throws TreeException
    {
        MgmtTree mgmtTree = new MgmtTree();
        // The result is always tagged with DTD version "1.2".
        mgmtTree.setVerDtd(new VerDtd("1.2"));
        TreeNode<DmNode> treeNode = findByPath(s);
        if (treeNode == null)
        {
            throw new TreeException(s, 404, "node not found");
        }
        listener.checkAccess(treeNode.getValue(), 1);
        // The list flags come from the same string s; findByPath drops anything after '?', so a
        // query part can select flags without affecting the lookup.
        collectNodesInto(treeNode, mgmtTree.getNodes(), NodeProperties.parseListFlags(s));
        return mgmtTree;
    }

    @Override
    public void commit()
    {
        Logger.error(this, "zcc_trcommiting");
        // Outside mode 2, commit only logs; in mode 2 it saves and clears the tree before
        // completing the transaction.
        if (transactionMode == 2)
        {
            Logger.error(this, "zcc_trcommiting: atomictype");
            closeTree();

            transaction.complete();
        }
    }

    @Override
    public AclRecord getAclForPath(String s) throws TreeException
    {
        TreeNode<DmNode> treeNode = findByPath(s);
        if (treeNode == null)
        {
            throw new TreeException(s, 404, "node not found");
        }
        else
        {
            // Unlike the other lookups, this one does no listener check.
            return findAcl(treeNode);
        }
    }

    @Override
    public void flush() throws TreeException
    {
        // Rollback runs first and the tree is then reloaded from the loader, discarding in-memory
        // changes.
        if (transactionMode == 2)
        {
            transaction.rollback();
            openTree();
        }
    }

    public TreeNode<DmNode> getRootElement()
    {
        return getRoot();
    }

    public void setVersion(String version)
    {
        // Stored in the same field that openTree fills from the loaded tree.
        setSourceUri(version);
    }

    @Override
    public TreeNode<DmNode> getTreeNode(String path) throws TreeException
    {
        // Returns the raw TreeNode without an access check.
        TreeNode<DmNode> treeNode = findByPath(path);
        if (treeNode == null)
        {
            throw new TreeException(path, 404, "node not found");
        }
        return treeNode;
    }

}
