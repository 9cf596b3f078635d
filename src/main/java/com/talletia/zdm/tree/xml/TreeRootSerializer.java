/*
 * Writes a NodeTree as a zdmtree element holding a version element and at most one node subtree.
 * bind must come first: it captures the root and marks the writer done when there is no root, so
 * an empty tree produces no node element. After that, nextChild returns one NodeSerializer for the
 * root at depth 1, and null on every later call.
 */
package com.talletia.zdm.tree.xml;

import com.talletia.zdm.core.tree.NodeTree;
import com.talletia.zdm.core.tree.TreeNode;
import com.talletia.zdm.core.tree.node.DmNode;
import com.talletia.zdm.util.xml.XmlWriter.XmlNodeWriter;
import com.talletia.zdm.util.xml.XmlWriter.XmlTags;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class TreeRootSerializer implements XmlNodeWriter<NodeTree<DmNode>>
{
    private NodeTree<DmNode> tree;
    private TreeNode<DmNode> root;
    boolean done;

    @Override
    public XmlNodeWriter<?> nextChild()
    {
        if (done)
            return null;
        NodeSerializer node = new NodeSerializer();
        node.bind(root);
        node.setDepth(1);
        done = true;
        return node;
    }

    @Override
    public void bind(NodeTree<DmNode> tree)
    {
        this.tree = tree;
        root = this.tree.getRoot();
        done = root == null;
    }

    @Override
    public void writeStart(XmlSerializer serializer) throws IOException
    {
        // The tree's source URI is what gets written under version, and TreeRootParser reads it
        // back through setVersion.
        String ver = tree.getSourceUri();
        XmlTags.writeTag(serializer, "version", ver);
    }

    @Override
    public void writeBody(XmlSerializer serializer) throws IOException
    {
        serializer.startTag(null, "zdmtree");
    }

    @Override
    public void writeEnd(XmlSerializer serializer) throws IOException
    {
        serializer.endTag(null, "zdmtree");
    }
}
