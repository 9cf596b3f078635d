/*
 * Loads and saves the DM tree file through TreeReader and TreeWriter. One shared instance
 * remembers the configured path and caches the parsed tree. The cache is kept until the path
 * changes or reset is called. save writes to a temporary file and renames it over the real one.
 * XmlTree parses either a file or inline XML text once and keeps the result.
 */
package com.talletia.zdm.core.tree.loader;

import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.core.tree.NodeTree;
import com.talletia.zdm.core.tree.node.DmNode;
import com.talletia.zdm.core.tree.store.TreeException;
import com.talletia.zdm.tree.xml.TreeReader;
import com.talletia.zdm.tree.xml.TreeWriter;
import com.talletia.zdm.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads and saves tree.xml (through TreeReader/TreeWriter). The loaded tree is kept until
 * reset(), so reopening the tree in a session gives the same nodes.
 */
public class XmlTreeLoader {

    private static final XmlTreeLoader sInstance = new XmlTreeLoader();

    private String mTreePath;
    private NodeTree<DmNode> mTree;

    public static XmlTreeLoader getInstance() {
        return sInstance;
    }

    /** Remembers the tree file path of the configuration. */
    public static XmlTreeLoader load(ConfigStore config) {
        // Only sets the path; the tree itself is read lazily by loadTree.
        sInstance.setTreePath(config.getTreePath());
        return sInstance;
    }

    public static XmlTree load(String path) {
        return new XmlTree(new File(path), null);
    }

    /** Tree text, or the path of a tree file. */
    public static XmlTree parse(String xml) {
        // Text whose first non-blank character is '<' is parsed as XML; anything else is taken as
        // a file path.
        return xml != null && xml.trim().startsWith("<") ? new XmlTree(null, xml)
                : new XmlTree(new File(xml), null);
    }

    public synchronized void setTreePath(String path) {
        // A null or unchanged path keeps the cached tree; a new path drops it, so the next
        // loadTree reads the new file.
        if (path != null && !path.equals(mTreePath)) {
            mTreePath = path;
            mTree = null;
        }
    }

    public String getTreePath() {
        return mTreePath;
    }

    public synchronized NodeTree<DmNode> loadTree() throws TreeException {
        // Parsed once per path; later calls return the same NodeTree instance until reset or
        // setTreePath drops it.
        if (mTree == null) {
            if (mTreePath == null) {
                throw new TreeException("tree.xml", 500, "no tree path set");
            }
            mTree = new XmlTree(new File(mTreePath), null).getNodeTree();
            Logger.debug(this, "tree loaded from " + mTreePath);
        }
        return mTree;
    }

    public synchronized void save(NodeTree<DmNode> tree) {
        // Without a path or a root there is nothing to save, and the existing file is left
        // untouched.
        if (mTreePath == null || tree.getRoot() == null) {
            return;
        }
        File file = new File(mTreePath);
        // Writing to a separate file first means a failed write leaves the previous tree file
        // intact.
        File tmp = new File(mTreePath + ".tmp");
        try (OutputStream os = new FileOutputStream(tmp)) {
            TreeWriter.write(tree, os);
        } catch (Exception e) {
            Logger.errorWithThrowable(this, "can not write " + tmp, e);
            return;
        }
        // The rename is the step that replaces the old file; if it fails, the old file stays and
        // the .tmp file is left behind.
        if (!tmp.renameTo(file)) {
            Logger.error(this, "can not replace " + file);
        }
    }

    public synchronized void reset() {
        mTree = null;
    }

    /** A tree file (or text) to parse. */
    public static class XmlTree {

        private final File mFile;
        private final String mText;
        private NodeTree<DmNode> mNodeTree;

        XmlTree(File file, String text) {
            mFile = file;
            mText = text;
        }

        public void parse() throws TreeException {
            getNodeTree();
        }

        public NodeTree<DmNode> getNodeTree() throws TreeException {
            // The first successful read is cached, so later calls do not reread the file.
            if (mNodeTree != null) {
                return mNodeTree;
            }
            String name = mFile == null ? "tree text" : mFile.getPath();
            try (InputStream is = mFile != null ? new FileInputStream(mFile)
                    : new java.io.ByteArrayInputStream(mText.getBytes("UTF-8"))) {
                mNodeTree = TreeReader.readStream(is);
            } catch (java.io.FileNotFoundException e) {
                throw new TreeException(name, 404, "tree file not found");
            } catch (Exception e) {
                throw new TreeException(name, 500, "bad tree file: " + e);
            }
            if (mNodeTree.getRoot() == null) {
                throw new TreeException(name, 500, "tree file has no root node");
            }
            return mNodeTree;
        }
    }
}
