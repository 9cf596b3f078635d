/*
 * Static helpers that send unescaping to the shared XmlEntities instance and create XML pull
 * parsers and serializers. The wbxml flag picks kXML's SyncML WBXML variants over the plain-text
 * KXmlParser and KXmlSerializer.
 */
package com.talletia.zdm.xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XmlUtils {
    public static String unescape(String s) {
        return XmlEntities.INSTANCE.unescape(s);
    }
    /**
     * Uses XmlPullParserFactory discovery, so the parser implementation depends on the runtime
     * rather than on kXML directly.
     */
    public static XmlPullParser createPullParser() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        return factory.newPullParser();
    }
    public static XmlSerializer createSerializer(boolean wbxml) {
        if (wbxml) {
            return org.kxml2.wap.syncml.SyncML.createSerializer();
        } else {
            return new org.kxml2.io.KXmlSerializer();
        }
    }
    public static XmlPullParser createParser(boolean wbxml) {
        if (wbxml) {
            return org.kxml2.wap.syncml.SyncML.createParser();
        } else {
            return new org.kxml2.io.KXmlParser();
        }
    }
}
