/*
 * Serializes a MgmtTree to a stream or a byte array with kXML, driving one shared XmlWriter with a
 * freshly bound MgmtTreeSerializer on each call.
 */
package com.talletia.zdm.mgmt.tree.xml;

import com.talletia.zdm.mgmt.tree.MgmtTree;
import com.talletia.zdm.util.xml.XmlWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class MgmtTreeWriter {

	
	private static XmlWriter<MgmtTree> writer = new XmlWriter<MgmtTree>();
	
	public static void write(MgmtTree tree,OutputStream os) throws IOException{
		
		XmlSerializer s = new org.kxml2.io.KXmlSerializer();
		
		s.setOutput(os,null);
		
		write(s,tree);
		
		// endDocument closes any open tags and flushes the output.
		s.endDocument();
	}
	
	public static void write(XmlSerializer s,MgmtTree tree) throws IOException{
		
		MgmtTreeSerializer treeSerializer = new MgmtTreeSerializer();
		
		treeSerializer.bind(tree);
		
		writer.write(s, treeSerializer);
		
		
	}
	
	private static int counter;
	
	
	public static byte[] toBytes(MgmtTree tree) throws IOException{

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		write(tree,os);

		os.flush();
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the written
		// bytes.
		os.close();
		
		return os.toByteArray();
	}
	
	
}
