/*
 * Parses a MgmtTree from a pull parser, using one shared XmlReader and a fresh MgmtTreeParser for
 * each call, so no tree state carries over between reads.
 */
package com.talletia.zdm.mgmt.tree.xml;

import com.talletia.zdm.mgmt.tree.MgmtTree;
import com.talletia.zdm.util.xml.XmlReader;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MgmtTreeReader {

	private static XmlReader<MgmtTree> treeReader = new XmlReader<MgmtTree>();
	
	public static MgmtTree read(XmlPullParser p) throws IOException, XmlPullParserException{
		
		MgmtTreeParser treeParser = new MgmtTreeParser();
		return treeReader.read(p, treeParser);
	}
}
