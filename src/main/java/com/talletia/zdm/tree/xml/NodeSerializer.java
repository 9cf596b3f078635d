/*
 * Writes one DmNode, and through nextChild its subtree, as a leaf or node element whose properties
 * appear as child elements in the form that NodeParser and NodeAttribute read back. bind must be
 * called before any other method, since it fixes the node and starts the iterator over its
 * children. Each nextChild call then returns a new serializer for the next child, one level
 * deeper, until the iterator is exhausted.
 */
package com.talletia.zdm.tree.xml;

import com.talletia.zdm.xml.XmlEntities;
import com.talletia.zdm.core.tree.TreeNode;
import com.talletia.zdm.tree.property.AclRecord;
import com.talletia.zdm.tree.property.CommandAcl;
import com.talletia.zdm.tree.property.LeafNode;
import com.talletia.zdm.core.tree.node.DmNode;
import com.talletia.zdm.util.xml.XmlWriter.XmlNodeWriter;
import com.talletia.zdm.util.xml.XmlWriter.XmlTags;

import java.io.IOException;
import java.util.Iterator;

import org.xmlpull.v1.XmlSerializer;

class NodeSerializer implements XmlNodeWriter<TreeNode<DmNode>>
{
    private static XmlEntities codec = new XmlEntities(); 
    private TreeNode<DmNode> root;
    private Iterator<TreeNode<DmNode>> children;
    private int depth;

    @Override
    public XmlNodeWriter<?> nextChild()
    {
        // Returns no child when bind has not yet set up the iterator.
        if (children == null)
            return null;
        if (children.hasNext() == false)
            return null;
        NodeSerializer node = new NodeSerializer();
        node.bind(children.next());
        node.setDepth(depth + 1);
        return node;
    }

    public void setDepth(int depth)
    {
        this.depth = depth;
    }

    @Override
    public void bind(TreeNode<DmNode> node)
    {
        root = node;
        children = root.getChildren().iterator();
    }

    @Override
    public void writeStart(XmlSerializer serializer) throws IOException
    {
        DmNode p = root.getValue();
        XmlTags.writeTag(serializer, "name", p.getName());
        XmlTags.writeTag(serializer, "type", p.getType());
        XmlTags.writeTag(serializer, "format", p.getFormat());
        XmlTags.writeTag(serializer, "action", p.getAction());

        // Scope 0 is written as an empty permanent element, which the reader turns back into
        // permanent 0.
        if (p.getScope() == 0)
            XmlTags.writeTag(serializer, "permanent", "");
        AclRecord acl = p.getAcl();
        if (acl != null)
            XmlTags.writeTag(serializer, "acl", codec.unescape(acl.toString()));
        CommandAcl acl2 = p.getAccessType();
        if (acl2 != null)
        {
            XmlTags.writeTag(serializer, "accesstype", codec.unescape(acl2.toString()));
        }
        XmlTags.writeTag(serializer, "title", p.getTitle());
        // A version of 0 is omitted because NodeData also defaults to 0, so both cases read back
        // the same.
        if (p.getVersion() != 0)
            XmlTags.writeTag(serializer, "verno", String.valueOf(p.getVersion()));
        if (LeafNode.class.isInstance(p))
        {
            LeafNode lf = (LeafNode) p;
            // The bytes are decoded with the platform charset, and size is their count, so a leaf
            // holding an empty array writes an empty value and size 0.
            XmlTags.writeTag(serializer, "value", new String(lf.getValue()));
            XmlTags.writeTag(serializer, "size", String.valueOf(lf.getValue().length));
        }
    }

    @Override
    public void writeBody(XmlSerializer serializer) throws IOException
    {
        // The tag follows the value's class, so writeBody and writeEnd always pick the same
        // element name for a given node.
        String tag = LeafNode.class.isInstance(root.getValue()) ? "leaf" : "node";
        serializer.startTag(null, tag);
    }

    @Override
    public void writeEnd(XmlSerializer serializer) throws IOException
    {
        String tag = LeafNode.class.isInstance(root.getValue()) ? "leaf" : "node";
        serializer.endTag(null, tag);
    }
}
