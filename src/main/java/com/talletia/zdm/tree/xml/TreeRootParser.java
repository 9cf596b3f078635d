/*
 * Handles the top-level zdmtree element. A Version child sets the tree version from its text, a
 * node child is handed to a new NodeParser, and any other tag is left alone. When the node reader
 * finishes, addChild converts its data with toTree and makes the result the tree's root.
 */
package com.talletia.zdm.tree.xml;

import com.talletia.zdm.core.tree.DmTreeManager;
import com.talletia.zdm.core.tree.TreeNode;
import com.talletia.zdm.tree.property.NodeException;
import com.talletia.zdm.core.tree.node.DmNode;
import com.talletia.zdm.util.xml.XmlReader.XmlNodeReader;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TreeRootParser implements XmlNodeReader
{
	DmTreeManager tree = new DmTreeManager();

	public DmTreeManager getTree()
	{
		return tree;
	}

	@Override
	public XmlNodeReader<?> startChild(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String tag = parser.getName();
		// Only a node element starts a root subtree; a leaf at this level gets no reader of its
		// own.
		if (tag.compareToIgnoreCase("node") == 0)
			return new NodeParser(0);
		else if (tag.compareToIgnoreCase("Version") == 0)
		{
			parser.next();
			tree.setVersion(parser.getText());
		}
		return this;
	}

	@Override
	public void addChild(XmlNodeReader child)
	{
		try
		{
			TreeNode<DmNode> cn = ((NodeParser) child).data.toTree();
			// Each node child replaces the root, so with several of them the last one converted
			// wins; a failed conversion leaves the previous root in place.
			tree.setRoot(cn);
		}
		catch (NodeException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object getResult()
	{
		return getTree();
	}

	@Override
	public boolean endElement(XmlPullParser parser)
	{
		return parser.getName().compareToIgnoreCase("zdmtree") == 0;
	}
}
