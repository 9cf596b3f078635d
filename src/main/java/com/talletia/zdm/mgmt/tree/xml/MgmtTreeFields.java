/*
 * Maps XML element names to the fields of Node and NodeProperties, for both reading and writing.
 * Each enum constant's name is its element name. fromTag picks the constant for the parser's
 * current start tag, readValue consumes that element's content into the target object, and
 * getValue gives the serializer the value to write. The serializer writes the fields in the order
 * the constants are declared.
 */
package com.talletia.zdm.mgmt.tree.xml;

import com.talletia.zdm.mgmt.tree.Node;
import com.talletia.zdm.mgmt.tree.NodeProperties;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MgmtTreeFields {


	/**
	 * Constants for the children of an RTProperties element, each applied to a NodeProperties.
	 */
	enum RtPropertyField{
		
		Name{

			@Override
			public String getValue(NodeProperties properties) {

				return properties.getName();
			}

			@Override
			public void readValue(NodeProperties properties, XmlPullParser p)
					throws IOException, XmlPullParserException {
				
				properties.setName(p.nextText());
			}
			
		},
		Acl{

			@Override
			public String getValue(NodeProperties properties) {
				
				return properties.getAcl();
			}

			@Override
			public void readValue(NodeProperties properties, XmlPullParser p)
					throws IOException, XmlPullParserException {
		
				properties.setAcl(p.nextText());
			}
			
		},
		Size{

			@Override
			public String getValue(NodeProperties properties) {
				
				return properties.getSize();
			}

			@Override
			public void readValue(NodeProperties properties, XmlPullParser p)
					throws IOException, XmlPullParserException {
		
				properties.setSize(p.nextText());
			}
			
		},
		/**
		 * This constant is lowercase unlike its siblings, so only an element named exactly title
		 * matches it, and the serializer writes it as title.
		 */
		title{

			@Override
			public String getValue(NodeProperties properties) {
				
				return properties.getTitle();
			}

			@Override
			public void readValue(NodeProperties properties, XmlPullParser p)
					throws IOException, XmlPullParserException {
		
				properties.setTitle(p.nextText());
			}
			
		},
		Tstamp{

			@Override
			public String getValue(NodeProperties properties) {
				
				return properties.getTstamp();
			}

			@Override
			public void readValue(NodeProperties properties, XmlPullParser p)
					throws IOException, XmlPullParserException {
		
				properties.setTstamp(p.nextText());
			}
			
		},
		VerNo{

			@Override
			public String getValue(NodeProperties properties) {

				return properties.getVerNo();
			}

			@Override
			public void readValue(NodeProperties properties, XmlPullParser p)
					throws IOException, XmlPullParserException {
		
				properties.setVerNo(p.nextText());
			}
			
		},
		Format{

			@Override
			public String getValue(NodeProperties properties) {

				return properties.getFormat();
			}

			@Override
			public void readValue(NodeProperties properties, XmlPullParser p)
					throws IOException, XmlPullParserException {
		
				// the format is given as the name of the child element
				p.nextTag();
				
				// The format is the name of the first child tag; for example
				// <Format><int/></Format> stores "int", and a name outside NodeProperties.FORMATS
				// throws IllegalArgumentException.
				properties.setFormat(p.getName());
			}
			
		},
		Type{

			@Override
			public String getValue(NodeProperties properties) {

				return properties.getType();
			}

			@Override
			public void readValue(NodeProperties properties, XmlPullParser p)
					throws IOException, XmlPullParserException {
		
				// Moves to the child element, for example MIME in
				// <Type><MIME>text/plain</MIME></Type>, so that nextText returns that child's
				// text.
				p.nextTag();
				properties.setType(p.nextText());
			}
			
		};
		
		public abstract String getValue(NodeProperties properties);
		public abstract void readValue(NodeProperties properties,XmlPullParser p) throws IOException, XmlPullParserException;
		
		/**
		 * valueOf matches the tag name exactly, case included, and throws IllegalArgumentException
		 * for an element with no matching constant.
		 */
		public static RtPropertyField fromTag(XmlPullParser p){
			
			return RtPropertyField.valueOf(p.getName());
		}
	}
	
	/**
	 * Constants for the direct children of a Node element; NodeParser handles RTProperties and
	 * nested Node elements before it looks at these.
	 */
	enum NodeField{
		
		NodeName{

			@Override
			public String getValue(Node node) {
				
				return node.getName();
			}

			@Override
			public void readValue(Node node, XmlPullParser p)
					throws IOException, XmlPullParserException {
				
				
				node.setName(p.nextText());
			}
			
		},
		Format{

			@Override
			public String getValue(Node node) {

				return node.getFormat();
			}

			@Override
			public void readValue(Node node, XmlPullParser p)
					throws IOException, XmlPullParserException {

				// the format is given as the name of the child element
				p.nextTag();
				
				node.setFormat(p.getName());
			}
			
		},
		Value{

			@Override
			public String getValue(Node node) {

				return node.getValue();
			}

			@Override
			public void readValue(Node node, XmlPullParser p)
					throws IOException, XmlPullParserException {

				// Node.setValue throws if children were already added, and a later nested Node is
				// refused by addChild, so one element may carry a Value or child nodes but not
				// both.
				node.setValue(p.nextText());
			}
			
		},
		Path{

			@Override
			public String getValue(Node node) {

				return node.getPath();
			}

			@Override
			public void readValue(Node node, XmlPullParser p)
					throws IOException, XmlPullParserException {

				node.setPath(p.nextText());
			}
			
		},
		Type{

			@Override
			public String getValue(Node node) {

				// Reports no value, so the serializer always falls back to its literal MIME text
				// for a node's Type.
				return null;
			}

			@Override
			public void readValue(Node node, XmlPullParser p)
					throws IOException, XmlPullParserException {
				
				p.nextTag();
				node.setType(p.nextText());
			}
			
		};
		
		public abstract String getValue(Node node);
		public abstract void readValue(Node node,XmlPullParser p) throws IOException, XmlPullParserException;
		
		public static NodeField fromTag(XmlPullParser p){
			
			return NodeField.valueOf(p.getName());
		}
	}
	
}
