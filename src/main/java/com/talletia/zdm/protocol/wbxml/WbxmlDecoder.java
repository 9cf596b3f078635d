/*
 * Decodes WBXML through the shared pull parser and replays start tags with their attributes, end
 * tags and text into a KXmlSerializer that writes to a string, giving the same message as XML
 * text; other event types are not passed on.
 */
package com.talletia.zdm.protocol.wbxml;

import com.talletia.zdm.xml.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns a SyncML WBXML message into XML text (for logging).
 */
public class WbxmlDecoder {
    public static String decode(byte[] wbxml, String charset) throws IOException, XmlPullParserException {
        XmlPullParser parser = XmlUtils.createParser(true);
        // charset is handed to the parser as the input encoding.
        parser.setInput(new ByteArrayInputStream(wbxml), charset);
        StringWriter out = new StringWriter();
        KXmlSerializer serializer = new KXmlSerializer();
        serializer.setOutput(out);
        // Names are written with a null namespace, and startDocument is never called, so no XML
        // declaration is emitted.
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                serializer.startTag(null, parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    serializer.attribute(null, parser.getAttributeName(i), parser.getAttributeValue(i));
                }
            } else if (type == XmlPullParser.END_TAG) {
                serializer.endTag(null, parser.getName());
            } else if (type == XmlPullParser.TEXT) {
                serializer.text(parser.getText());
            }
        }
        // endDocument closes any still-open tags and flushes the serializer, so the writer holds
        // all of the output.
        serializer.endDocument();
        return out.toString();
    }
}
