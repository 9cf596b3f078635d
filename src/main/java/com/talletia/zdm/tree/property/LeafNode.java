/*
 * Leaf node that stores its value as bytes. A null initial value becomes an empty array, and each
 * setValue raises the version and stamps the time in milliseconds.
 */
package com.talletia.zdm.tree.property;

import com.talletia.zdm.core.tree.node.DmNode;

/**
 * Leaf node: holds a value in its format (chr, int, bool, b64, xml...).
 */
public class LeafNode extends DmNode {

    private byte[] mValue;

    public LeafNode(String name, String format, int scope, String type, AclRecord acl, int size,
            String title, String tstamp, int version, byte[] value) throws NodeException {
        super(name, format, scope, type, acl);
        // A leaf needs a name, so a null name throws NodeException instead of building the node.
        if (name == null) {
            throw new NodeException("leaf node without a name");
        }
        mTitle = title;
        mTStamp = tstamp;
        mVersion = version;
        mValue = value == null ? new byte[0] : value;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    public byte[] getValue() {
        return mValue;
    }

    public byte[] getData() {
        return mValue;
    }

    public void setValue(byte[] value) throws NodeException {
        if (value == null) {
            throw new NodeException("null value for " + mUri);
        }
        mValue = value;
        mVersion++;
        mTStamp = String.valueOf(System.currentTimeMillis());
    }

    @Override
    public int getSize() {
        // The size is the byte length, not the character count, so an empty value gives 0.
        return mValue.length;
    }

    @Override
    public String getStringValue() {
        // Decodes the bytes with the platform default charset.
        return new String(mValue);
    }
}
