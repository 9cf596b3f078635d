/*
 * Writes XML by walking a tree of node writers depth first: each node writes its own output, then
 * every child returned by nextChild in turn, then its closing output. The stream-based write
 * builds a kXML serializer and binds the target to the root writer first. The other overload uses
 * the caller's serializer and does not call bind.
 */
package com.talletia.zdm.util.xml;

import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class XmlWriter<T> {
    public interface XmlNodeWriter<T> {

        public void bind(T target);

        public void writeStart(XmlSerializer xs) throws IOException;

        public void writeBody(XmlSerializer xs) throws IOException;

        public XmlNodeWriter<?> nextChild();

        public void writeEnd(XmlSerializer xs) throws IOException;
    }

    public static class XmlTags{
        public static void writeTag(XmlSerializer serializer, String tag, String value)throws IOException{
            // A null tag or a null value writes nothing. An empty value gives an element with no
            // text content.
            if(tag != null && value != null) {
                serializer.startTag(null, tag);
                if (value.length() > 0) {
                    serializer.text(value);
                }
                serializer.endTag(null, tag);
            }
        }
    }

    private void writeNode(XmlSerializer xs, XmlNodeWriter<?> node) throws IOException {
        // writeBody is called before writeStart, so anything writeBody emits comes ahead of the
        // start tag. Children are written after writeStart and before writeEnd, until nextChild
        // returns null.
        node.writeBody(xs);
        node.writeStart(xs);
        XmlNodeWriter<?> child;
        while ((child = node.nextChild()) != null) {
            writeNode(xs, child);
        }
        node.writeEnd(xs);
    }

    public void write(T target, OutputStream out, String encoding, XmlNodeWriter<T> rootWriter) throws IOException {
        XmlSerializer xs = new org.kxml2.io.KXmlSerializer();
        xs.setOutput(out, encoding);
        rootWriter.bind(target);
        writeNode(xs, rootWriter);
        // Neither write method calls startDocument, so any XML declaration has to come from the
        // node writers. endDocument closes tags still open and flushes the output.
        xs.endDocument();
    }

    /**
     * 使用调用方提供的序列化器写出节点并结束文档
     * @param xs
     * @param rootWriter
     * @throws IOException
     */
    public void write(XmlSerializer xs,XmlNodeWriter<?> rootWriter) throws IOException {
        writeNode(xs, rootWriter);
        xs.endDocument();
    }
}
