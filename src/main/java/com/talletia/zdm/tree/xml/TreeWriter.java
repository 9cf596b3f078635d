/*
 * Serializes a NodeTree to a stream, or to a byte array by writing into an in-memory buffer. Each
 * call uses the shared XmlWriter with a fresh TreeRootSerializer.
 */
package com.talletia.zdm.tree.xml;

import com.talletia.zdm.core.tree.NodeTree;
import com.talletia.zdm.core.tree.node.DmNode;
import com.talletia.zdm.util.xml.XmlWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TreeWriter
{
    private static int counter;
    private static XmlWriter<NodeTree<DmNode>> writer = new XmlWriter<NodeTree<DmNode>>();

    public static void write(NodeTree<DmNode> tree, OutputStream stream) throws IOException
    {
        TreeRootSerializer root = new TreeRootSerializer();
        writer.write(tree, stream, null, root);
    }

    public static byte[] toBytes(NodeTree<DmNode> tree) throws IOException
    {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        write(tree, bs);
        // Flushing and closing a ByteArrayOutputStream do not alter its contents, and toByteArray
        // then returns a copy of everything written.
        bs.flush();
        bs.close();
        return bs.toByteArray();
    }
}
