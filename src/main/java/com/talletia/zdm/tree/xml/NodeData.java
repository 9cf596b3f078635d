/*
 * Holds the fields collected for one node or leaf element, plus its nested children, and converts
 * the finished structure into a TreeNode hierarchy of DmNode values. NodeParser fills the fields
 * through NodeAttribute and links children with addChild. TreeRootParser calls toTree on the top
 * element, which builds each child through toNode and then sets paths over the whole result.
 * Children are converted as they stand when conversion runs, so it must wait until the element and
 * all its descendants have been read.
 */
package com.talletia.zdm.tree.xml;

import com.talletia.zdm.core.tree.TreeNode;
import com.talletia.zdm.tree.property.AclRecord;
import com.talletia.zdm.tree.property.CommandAcl;
import com.talletia.zdm.core.tree.node.InteriorNode;
import com.talletia.zdm.tree.property.LeafNode;
import com.talletia.zdm.tree.property.NodeException;
import com.talletia.zdm.core.tree.node.DmNode;

import java.util.ArrayList;
import java.util.List;

class NodeData
{
    String name;
    int permanent = 1;// 0 marks the node as permanent
    String type = null;
    AclRecord acl = null;
    String title = null;
    String format;
    int version = 0;// default to 0
    int size = 0;// default to 0
    byte[] value = null;
    String action = null;
    CommandAcl accessType = null;
    /**
     * Set once by the constructor; toNode treats any value other than 0 as a leaf.
     */
    private int kind;// 0: interior node, 1: leaf
    private List<NodeData> children;

    public NodeData(int kind)
    {
        this.kind = kind;
        children = new ArrayList<NodeData>();
    }

    /**
     * Recursively sets each node's path, on both the TreeNode and its DmNode value, to that node's
     * own name; the parent's path is not prefixed, so a child named b under a gets path b.
     */
    static void encodeTree(TreeNode<DmNode> node)
    {
        node.setPath(node.getValue().getName());
        DmNode p = node.getValue();
        p.setPath(node.getPath());
        for (TreeNode<DmNode> n : node.getChildren())
            encodeTree(n);
    }

    /**
     * Used for the tree root only. It always builds a InteriorNode whatever the kind, then
     * assigns paths to the whole subtree.
     */
    public TreeNode<DmNode> toTree() throws NodeException
    {
        InteriorNode node = new InteriorNode(name, permanent, type, acl);
        node.setTitle(title);

        node.setAction(action);
        node.setAccessType(accessType);

        TreeNode tn = new TreeNode(node);
        for (NodeData p : children)
        {
            // The child's name is recorded on the interior node as its subtree is attached,
            // keeping the name list and the child list in the same order.
            node.addChildName(p.name);
            tn.addChild(p.toNode());
        }
        encodeTree(tn);

        return tn;
    }

    public void addChild(NodeData data)
    {
        children.add(data);
    }

    TreeNode<DmNode> toNode() throws NodeException
    {
        if (kind == 0)
        {
            InteriorNode p = new InteriorNode(name, permanent, type, acl);
            p.setTitle(title);
            p.setName(name);
            p.setAction(action);
            p.setAccessType(accessType);
            TreeNode tn = new TreeNode(p);
            for (NodeData n : children)
            {
                p.addChildName(n.name);
                tn.addChild(n.toNode());
            }
            return tn;
        }
        else
        {
            // Leaves always carry a non-null value: a leaf with no value element gets a
            // zero-length array, and the field itself is updated.
            value = value == null ? new byte[0] : value;
            LeafNode leaf = new LeafNode(name, format, permanent, type, acl, 0, title, null, version, value);
            leaf.setAction(action);
            leaf.setAccessType(accessType);
            return new TreeNode<DmNode>(leaf);
        }
    }

    @Override
    public String toString()
    {
        return "NodeData [name=" + name + ", children=" + children + "]";
    }
}
