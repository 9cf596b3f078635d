/*
 * Reads one Node element. Field elements fill the node in place, while nested Node and
 * RTProperties elements get their own readers, whose results come back through addChild.
 */
package com.talletia.zdm.mgmt.tree.xml;

import com.talletia.zdm.mgmt.tree.Node;
import com.talletia.zdm.mgmt.tree.xml.MgmtTreeFields.NodeField;
import com.talletia.zdm.util.xml.XmlReader;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class NodeParser implements XmlReader.XmlNodeReader {

	Node node = new Node();
	
	public Node getNode(){
		
		return node;
	}
	
	@Override
	public XmlReader.XmlNodeReader<?> startChild(XmlPullParser p)
			throws IOException, XmlPullParserException {

		String tagName = p.getName();
		
		if (tagName.compareToIgnoreCase("node") == 0) {
			
			NodeParser nodeParser = new NodeParser();
			
			return nodeParser;
		}
		
		if (tagName.compareToIgnoreCase("RTProperties") == 0) {
			
			RtPropertiesParser rtPropertiesParser = new RtPropertiesParser();
			
			return rtPropertiesParser;
		}
		
		// Any other tag name must match a NodeField constant exactly, case included, or an
		// IllegalArgumentException stops the parse.
		NodeField field = NodeField.fromTag(p);
		
		field.readValue(node, p);
		
		return this;
	}

	@Override
	public void addChild(XmlReader.XmlNodeReader child) {

		if(RtPropertiesParser.class.isInstance(child)){
			
			RtPropertiesParser propertiesParser = (RtPropertiesParser)child;
			this.node.setMeta(propertiesParser.properties);
		}else{
		
			NodeParser childNode = (NodeParser)child;
			
			// Throws if this node already read a Value element.
			node.addChild(childNode.getNode());
		}
	}

	@Override
	public Object getResult() {

		return getNode();
	}

	@Override
	public boolean endElement(XmlPullParser p) {
		
		// This match is case-sensitive, unlike the RTProperties and MgmtTree checks.
		return "Node".equals(p.getName());
	}

}
