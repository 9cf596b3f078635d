/*
 * Reads one node or leaf element into a NodeData, as one level of the XmlReader callback scheme.
 * Property elements are applied straight to data. Each nested node or leaf element gets a fresh
 * NodeParser, whose data is attached back through addChild.
 */
package com.talletia.zdm.tree.xml;

import com.talletia.zdm.core.tree.TreeNode;
import com.talletia.zdm.tree.property.NodeException;
import com.talletia.zdm.core.tree.node.DmNode;
import com.talletia.zdm.util.xml.XmlReader.XmlNodeReader;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class NodeParser implements XmlNodeReader
{
    NodeData data;
    public String tagName;

    NodeParser(int kind)
    {
        data = new NodeData(kind);
        // Kind 0 ends on a node end tag and any other kind on a leaf end tag, matched
        // case-insensitively by endElement.
        tagName = kind == 0 ? "node" : "leaf";
    }

    public TreeNode<DmNode> build()
    {
        TreeNode<DmNode> node;
        try
        {
            node = data.toNode();
        }
        catch (NodeException e)
        {
            // A conversion failure is printed and reported as a null result rather than thrown.
            e.printStackTrace();
            node = null;
        }
        return node;
    }

    @Override
    public XmlNodeReader<?> startChild(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String tag = parser.getName();
        if (tag.compareToIgnoreCase("node") == 0)
            return new NodeParser(0);
        else if (tag.compareToIgnoreCase("leaf") == 0)
            return new NodeParser(1);
        NodeAttribute attribute = NodeAttribute.valueOf(tag.toLowerCase());
        attribute.apply(data, parser);
        return this;
    }

    @Override
    public void addChild(XmlNodeReader child)
    {
        // startChild only ever returns NodeParser instances, which this cast relies on.
        NodeParser node = (NodeParser) child;
        data.addChild(node.data);
    }

    @Override
    public Object getResult()
    {
        return build();
    }

    @Override
    public boolean endElement(XmlPullParser parser)
    {
        return parser.getName().compareToIgnoreCase(tagName) == 0;
    }

}
