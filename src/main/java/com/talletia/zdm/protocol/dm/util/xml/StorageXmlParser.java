/*
 * Looks up the text of a string element among the root's children whose first attribute value
 * equals a given name, reading from a stream passed to the constructor. Parsing reads the stream
 * to its end, so only the first getString call sees the document. After close the field is null
 * and getString returns null without parsing.
 */
package com.talletia.zdm.protocol.dm.util.xml;

import com.talletia.zdm.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StorageXmlParser {

    private InputStream file=null;

    public StorageXmlParser(InputStream file) {
        this.file = file;
    }

    public String getString(String name){
        String s=null;
        if(file!=null) {
            Document doc;
            Element root;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations where the parser supports it
            try {
                // This feature is parser-specific; if the factory rejects it, parsing goes on with
                // DOCTYPE allowed.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db;
            try {
                db = dbf.newDocumentBuilder();
                doc =db.parse(file);
                root = doc.getDocumentElement();
                // Only direct children of the root are checked; string elements nested deeper are
                // not found.
                NodeList content = root.getChildNodes();
                LogUtil.logDebug("size=" + content.getLength());
                for (int i = 0; i < content.getLength(); i++) {
                    if ("string".equals(content.item(i).getNodeName())) {
                        // Attribute item(0) is taken regardless of its name. A string element
                        // without attributes yields null here, and the resulting
                        // NullPointerException is caught below, ending the search.
                        String storageName = content.item(i).getAttributes().item(0).getNodeValue();
                        LogUtil.logDebug("storageName=" + storageName);
                        if(storageName.equals(name))
                        {
                            // The first match wins; getTextContent joins all descendant text.
                            s = content.item(i).getTextContent();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogUtil.logDebug(name+"="+s);
        return s;
    }

    public void close(){
        if(file !=null)
        {
            try {
                file.close();
                // Nulling the field makes repeated close calls harmless; if close throws, the
                // field stays set.
                file=null;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
}
