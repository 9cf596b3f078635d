/*
 * Writes a MgmtTree as XML through XmlWriter's callbacks. bind stores the tree and, when the tree
 * has nodes, an iterator over them. writeBody opens the MgmtTree element, writeStart writes the
 * Man, Mod and VerDTD tags, and each nextChild call hands out a NodeSerializer for the next
 * top-level node until the iterator runs out. NodeSerializer follows the same pattern for a node's
 * children, one level deeper each time. bind must come before any other call, since the other
 * calls read the stored tree or node.
 */
package com.talletia.zdm.mgmt.tree.xml;

import com.talletia.zdm.mgmt.tree.MgmtTree;
import com.talletia.zdm.mgmt.tree.Node;
import com.talletia.zdm.mgmt.tree.NodeProperties;
import com.talletia.zdm.mgmt.tree.xml.MgmtTreeFields.NodeField;
import com.talletia.zdm.mgmt.tree.xml.MgmtTreeFields.RtPropertyField;
import com.talletia.zdm.util.xml.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlSerializer;

public class MgmtTreeSerializer implements XmlWriter.XmlNodeWriter<MgmtTree>{

	private MgmtTree tree;
	
	/**
	 * Stays null for a tree with no nodes, and nextChild treats that as having no children.
	 */
	private Iterator<Node> nodeIterator;
	
	class NodeSerializer implements XmlWriter.XmlNodeWriter<Node>{

		Node node;
		
		int depth;
		
		private Iterator<Node> childIterator;
		
		
		private void writeProperties(XmlSerializer s,NodeProperties meta) throws IOException{
			
			if(meta == null){
				
				return;
			}
			
			s.startTag(null, "RTProperties");
			
			// Fields are written in enum order: Name, Acl, Size, title, Tstamp, VerNo, Format,
			// Type.
			for(RtPropertyField field: RtPropertyField.values()){
				
				String value = field.getValue(meta);
				
				// Format is read back as the name of its child element, so it is written that way
				if (field == RtPropertyField.Format && value != null) {
					s.startTag(null, "Format");
					s.startTag(null, value);
					s.endTag(null, value);
					s.endTag(null, "Format");
					continue;
				}
				// Type is read back through its child element, so it is written as <Type><MIME>text</MIME></Type>
				if (field == RtPropertyField.Type && value != null) {
					s.startTag(null, "Type");
					s.startTag(null, "MIME");
					s.text(value);
					s.endTag(null, "MIME");
					s.endTag(null, "Type");
					continue;
				}
				XmlWriter.XmlTags.writeTag(s, field.name(), value);
			}
			
			s.endTag(null, "RTProperties");
		}
		
		@Override
		public XmlWriter.XmlNodeWriter<?> nextChild() {

			// A null iterator means bind found no children.
			if(childIterator == null){
				
				return null;
			}
			if(!childIterator.hasNext()){
				
				return null;
			}
			
			NodeSerializer child = new NodeSerializer();
			
			child.bind(childIterator.next());
			// Top-level nodes get depth 1, so a child of a top-level node gets depth 2.
			child.setDepth(depth+1);
			
			return child;
		}

		
		public void setDepth(int depth){
			
			this.depth=depth;
		}
		
		@Override
		public void bind(Node data) {
			
			this.node = data;
			 
	        ArrayList<Node> list = node.getChildren();
	 
	        if(list!=null && list.size()>0){
	        	
	            childIterator = list.iterator();
	        }
	 
		}

		@Override
		public void writeStart(XmlSerializer s) throws IOException {


			
			// Node fields are written in NodeField order: NodeName, Format, Value, Path, Type,
			// followed by the RTProperties block.
			for(NodeField field: NodeField.values()){
				
				String value = field.getValue(node);
				
				String tag = field.name();
				
				if(tag.equals("Format") && value!=null){
					
					s.startTag(null, "Format");
					
					s.startTag(null, value);
					
					s.endTag(null, value);
					
					s.endTag(null, "Format");
					
				}
				
				else if (tag.equals("Type")){
					
					// Type is written even when there is no value, and in that case the MIME text
					// is the literal word type.
					s.startTag(null, "Type");
					
					s.startTag(null, "MIME");
					
					if(value!=null){
						
						s.text(value);
					}else{
						
						s.text("type");
					}
					
					s.endTag(null, "MIME");

					s.endTag(null, "Type");
					
				} else{
					
					XmlWriter.XmlTags.writeTag(s, tag, value);
				}

			}
			
			writeProperties(s, node.getMeta());
			
		}

		@Override
		public void writeBody(XmlSerializer s) throws IOException {
			
			s.startTag(null, "Node");
		}

		@Override
		public void writeEnd(XmlSerializer s) throws IOException {

			s.endTag(null, "Node");
		}
		
	}
	
	@Override
	public XmlWriter.XmlNodeWriter<?> nextChild() {

		if(nodeIterator == null){
			
			return null;
		}
		
		if(!nodeIterator.hasNext()){
			
			return null;
		}
		
		NodeSerializer child = new NodeSerializer();
		
		child.bind(nodeIterator.next());
		child.setDepth(1);
		
		return child;
	}

	@Override
	public void bind(MgmtTree data) {
		
		this.tree = data;
        
        ArrayList<Node> list = this.tree.getNodes();
 
        if(list!=null && list.size()>0){
        	
            nodeIterator = list.iterator();
        }
 
	}

	@Override
	public void writeStart(XmlSerializer s) throws IOException {

		XmlWriter.XmlTags.writeTag(s,"Man", tree.getMan());
		XmlWriter.XmlTags.writeTag(s,"Mod", tree.getMod());
		// Requires a VerDtd on the tree; if none is set, getVerDtd() returns null and this line
		// throws NullPointerException.
		XmlWriter.XmlTags.writeTag(s,"VerDTD",tree.getVerDtd().getValue());
		
	}

	@Override
	public void writeBody(XmlSerializer s) throws IOException {
		
		s.startTag(null, "MgmtTree");
		// Attributes must directly follow the start tag, before any child content is written.
		s.attribute(null, "xmlns", "syncml:dmddf1.2");
		
	}

	@Override
	public void writeEnd(XmlSerializer s) throws IOException {
		
		s.endTag(null, "MgmtTree");
		
	}

}
