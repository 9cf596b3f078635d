/*
 * Builds a MgmtTree from the children of a MgmtTree element. Man, Mod and VerDTD elements set the
 * tree's header fields. Each Node element is handed to a new NodeParser, and its finished node
 * comes back through addChild to be appended to the tree.
 */
package com.talletia.zdm.mgmt.tree.xml;

import com.talletia.zdm.syncml.model.VerDtd;
import com.talletia.zdm.mgmt.tree.MgmtTree;
import com.talletia.zdm.util.xml.XmlReader;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MgmtTreeParser implements XmlReader.XmlNodeReader{

	private MgmtTree tree = new MgmtTree();
	
	/**
	 * Tag names match ignoring case. p.next() moves onto the element's text so that getText can
	 * read it, and any other tag is ignored.
	 */
	private void parseHeaderField(String tagName, XmlPullParser p)
			throws IOException, XmlPullParserException {
		
		if (tagName.compareToIgnoreCase("man") == 0) {
			
			p.next();
			tree.setMan(p.getText());			
			
		} else if (tagName.compareToIgnoreCase("mod") == 0) {
			
			p.next();
			tree.setMod(p.getText());
			
		} else if (tagName.compareToIgnoreCase("verdtd") == 0) {
			
			p.next();
			VerDtd verDtd = new VerDtd(p.getText());
			tree.setVerDtd(verDtd);
			
		}
	}
	
	
	public MgmtTree getTree(){
		
		return tree;
	}

	@Override
	public XmlReader.XmlNodeReader<?> startChild(XmlPullParser p)
			throws IOException, XmlPullParserException {

		String tagName = p.getName();
		
		if (tagName.compareToIgnoreCase("node") == 0) {
			
			NodeParser nodeParser = new NodeParser();
			return nodeParser;
		}
		
		parseHeaderField(tagName,p);
		
		return this;
	}

	@Override
	public void addChild(XmlReader.XmlNodeReader child) {
		
		// The cast holds because startChild hands out no child reader type other than NodeParser.
		NodeParser childNode = (NodeParser)child;
		tree.addNode(childNode.getNode());
	}

	@Override
	public Object getResult() {
		
		return getTree();
	}

	@Override
	public boolean endElement(XmlPullParser p) {
		
		return 0==p.getName().compareToIgnoreCase("MgmtTree");
	}

}
