/*
 * Parses a tree document, from a stream or from an existing pull parser, into a DmTreeManager.
 * TreeRootParser handles the top level, and the shared XmlReader drives the nested readers.
 */
package com.talletia.zdm.tree.xml;

import com.talletia.zdm.core.tree.DmTreeManager;
import com.talletia.zdm.util.xml.XmlReader;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TreeReader
{
    private static XmlReader<DmTreeManager> reader = new XmlReader<DmTreeManager>();

    public static DmTreeManager readStream(InputStream is) throws IOException, XmlPullParserException
    {
        org.kxml2.io.KXmlParser parser = new org.kxml2.io.KXmlParser();
        // A null encoding leaves it to the parser to detect the input encoding.
        parser.setInput(is, null);
        return readParser(parser);
    }

    public static DmTreeManager readParser(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // A new root parser on each call, since it holds the tree being built.
        TreeRootParser root = new TreeRootParser();
        return reader.read(parser, root);
    }
}
