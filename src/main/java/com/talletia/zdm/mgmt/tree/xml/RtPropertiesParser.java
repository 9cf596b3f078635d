/*
 * Reads an RTProperties element into a NodeProperties, dispatching each child element by name to
 * the matching RtPropertyField while staying the current reader throughout.
 */
package com.talletia.zdm.mgmt.tree.xml;

import com.talletia.zdm.mgmt.tree.NodeProperties;
import com.talletia.zdm.mgmt.tree.xml.MgmtTreeFields.RtPropertyField;
import com.talletia.zdm.util.xml.XmlReader;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class RtPropertiesParser implements XmlReader.XmlNodeReader {

	NodeProperties properties = new NodeProperties();
	
	public NodeProperties getProperties(){
		
		return properties;
	}
	
	@Override
	public XmlReader.XmlNodeReader<?> startChild(XmlPullParser p)
			throws IOException, XmlPullParserException {
		
		RtPropertyField field = RtPropertyField.fromTag(p);
		
		field.readValue(properties,p);
		
		// Returning this keeps every property element inside this reader, so no nested reader is
		// handed out.
		return this;
	}

	@Override
	public void addChild(XmlReader.XmlNodeReader child) {
		// properties have no nested readers
	}

	@Override
	public Object getResult() {
		
		return getProperties();
	}

	@Override
	public boolean endElement(XmlPullParser p) {
		
		// Matches ignoring case, so </rtproperties> also ends the block.
		return 0==p.getName().compareToIgnoreCase("RTProperties");
	}

}
