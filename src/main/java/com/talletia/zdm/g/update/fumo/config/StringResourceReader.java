/*
 * Looks up one string value by name in an XML stream. getString parses the held stream with DOM,
 * walks only the root element's direct children, and returns the text of the first "string"
 * element whose first attribute equals the key, or null. The stream is kept from construction
 * until close.
 */
package com.talletia.zdm.g.update.fumo.config;

import com.talletia.zdm.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StringResourceReader {
    private InputStream stream;

    public StringResourceReader(InputStream is){
        this.stream = is;
    }

    public String getString(String key){
        String value = null;
        if(stream != null){
            DocumentBuilderFactory domfactory = DocumentBuilderFactory.newInstance();
            try {
                // Forbids DOCTYPE declarations in the parsed document; a parser without this
                // feature throws, the exception is ignored, and parsing goes on without it.
                domfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // the parser does not support this feature
            }

            try{
                DocumentBuilder db = domfactory.newDocumentBuilder();
                Document doc = db.parse(stream);
                Element root = doc.getDocumentElement();
                NodeList nodeList = root.getChildNodes();
                LogUtil.logDebug("size="+nodeList.getLength());
                Node nd;
                for(int i=0; i<nodeList.getLength(); i++){
                    nd = nodeList.item(i);
                    if("string".equals(nd.getNodeName())){
                        // Takes the element's first attribute whatever its name; an element with
                        // no attributes throws here, and the catch below turns that into a null
                        // result.
                        String name = nd.getAttributes().item(0).getNodeValue();
                        LogUtil.logDebug("storageName="+name);
                        if(name.equals(key)){
                            // getTextContent joins the text of all descendants, so nested markup
                            // inside a string element is flattened into one value.
                            value = nodeList.item(i).getTextContent();
                            break;
                        }
                    }
                }

            }catch(Exception e){
                // Any parse or lookup failure is printed and the method still returns null, the
                // same as a missing key.
                e.printStackTrace();
            }
        }

        LogUtil.logDebug(key+"="+value);
        return value;
    }

    public void close(){
        if(stream != null){
            try {
                stream.close();
                // The stream is cleared only after close succeeds, so later getString calls return
                // null; if close throws, the stream stays set.
                stream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
