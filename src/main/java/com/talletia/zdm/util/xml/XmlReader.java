/*
 * Drives an XmlPullParser through a tree of caller-supplied node readers. Each start tag is
 * offered to the current reader. The reader either returns itself to handle the tag in place, or
 * returns a child reader that consumes the nested element and is then attached to its parent. The
 * root reader's result is returned once parsing stops.
 */
package com.talletia.zdm.util.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlReader<T> {

    public interface XmlNodeReader<T> {

        public XmlNodeReader<?> startChild(XmlPullParser parser) throws IOException, XmlPullParserException;

        public void addChild(XmlNodeReader<?> child);

        public T getResult();

        //return true, need exit parsing, or continue
        public boolean endElement(XmlPullParser parser);
    }

    private void readNode(XmlPullParser parser, XmlNodeReader<?> parent) throws IOException, XmlPullParserException {
        while (true) {
            parser.next();
            int eventType = parser.getEventType();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    XmlNodeReader<?> child = parent.startChild(parser);
                    // A different reader is read recursively until its endElement returns true,
                    // and is passed to addChild only after that.
                    if (parent != child) {
                        readNode(parser, child);
                        parent.addChild(child);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // endElement decides when this level is finished. Returning false on an inner
                    // end tag keeps the same reader going.
                    if (parent.endElement(parser)) {
                        return;
                    }
                    break;
            }
            if(parser.getEventType() == XmlPullParser.END_DOCUMENT){
                break;
            }
        }
    }

    public T read(XmlPullParser parser, XmlNodeReader<T> rootNode) throws IOException, XmlPullParserException {
        // When the parser is still at the document start, this next() moves onto the root start
        // tag. rootNode then stands for the root element itself and is never offered it through
        // startChild.
        parser.next();
        readNode(parser, rootNode);
        return rootNode.getResult();
    }
}
