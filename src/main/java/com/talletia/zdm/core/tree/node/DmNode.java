/*
 * Abstract base of the DM tree nodes, leaf or interior: it holds the node's name, URI and
 * properties. It converts nodes to and from SyncML command items and TNDS Node objects. Property
 * numbers are single-bit codes used by getProperty, getPropertyItem and setProperty. TNDS
 * conversion takes its own bit mask of wanted fields. Dynamic leaf values come from read handlers
 * registered with the engine's object manager, through needsRefresh and refresh.
 */
package com.talletia.zdm.core.tree.node;

import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.mgmt.tree.Node;
import com.talletia.zdm.mgmt.tree.NodeProperties;
import com.talletia.zdm.syncml.model.AuthMeta;
import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.DataObject;
import com.talletia.zdm.syncml.model.Source;
import com.talletia.zdm.tree.property.AclRecord;
import com.talletia.zdm.tree.property.CommandAcl;
import com.talletia.zdm.tree.property.LeafNode;
import com.talletia.zdm.tree.property.NodeException;

import java.util.ArrayList;
import java.util.List;

/**
 * A DM tree node with its properties (ACL, Format, Name, Size, Title, TStamp, Type, VerNo).
 * Property flags: 1 ACL, 2 Format, 4 Name, 8 Size, 16 Title, 32 TStamp, 64 Type, 128 VerNo.
 * TNDS flags (?list=TNDS+...): 1 ACL, 2 Format, 4 TStamp, 8 Type, 16 VerNo, 32 Title, 64 Value.
 */
public abstract class DmNode implements Cloneable {

    protected String mName;
    /**
     * Full path of the node; getPath and setPath use the same field.
     */
    protected String mUri;
    protected String mType;
    protected String mFormat;
    protected String mTitle;
    protected String mTStamp;
    /**
     * Defaults to 1; the constructor overwrites it with its scope argument.
     */
    protected int mScope = 1;
    protected int mVersion;
    protected AclRecord mAcl;
    /**
     * One field is exposed under two getter/setter pairs: CommandAcl and AccessType.
     */
    protected CommandAcl mCommandAcl;
    protected String mAction;
    /**
     * Names of the children only, not nodes; addChildName keeps the list free of duplicates.
     */
    protected List<String> mChildNames = new ArrayList<>();

    protected DmNode(String name, String format, int scope, String type, AclRecord acl) {
        setName(name);
        mFormat = format;
        mScope = scope;
        mType = type;
        mAcl = acl;
    }

    public abstract boolean isLeaf();

    public String getName() {
        return mName;
    }

    /** A name holding a path keeps the path as the URI and its last segment as the name. */
    public void setName(String name) {
        // Example: "./A/B" sets the URI to "./A/B" and the name to "B"; a plain name leaves the
        // URI unchanged.
        if (name != null && name.indexOf('/') != -1) {
            mUri = name;
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        mName = name;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
        if (uri != null) {
            // The name always follows the URI's last segment, so "./A/B" gives the name "B".
            mName = uri.substring(uri.lastIndexOf('/') + 1);
        }
    }

    public String getPath() {
        return mUri;
    }

    public void setPath(String path) {
        // Unlike setUri, the name is not updated.
        mUri = path;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getFormat() {
        return mFormat;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getScope() {
        return mScope;
    }

    public void setScope(int scope) {
        mScope = scope;
    }

    public int getVersion() {
        return mVersion;
    }

    public AclRecord getAcl() {
        return mAcl;
    }

    public void setAcl(AclRecord acl) {
        mAcl = acl;
    }

    public CommandAcl getCommandAcl() {
        return mCommandAcl;
    }

    public void setCommandAcl(CommandAcl commandAcl) {
        mCommandAcl = commandAcl;
    }

    public CommandAcl getAccessType() {
        return mCommandAcl;
    }

    public void setAccessType(CommandAcl accessType) {
        mCommandAcl = accessType;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public void addChildName(String name) {
        if (!mChildNames.contains(name)) {
            mChildNames.add(name);
        }
    }

    public List<String> getChildNames() {
        return mChildNames;
    }

    /** Value as text: the leaf value, or the child names joined by "/" for an interior node. */
    public abstract String getStringValue();

    /** Size of the value (leaf only). */
    public int getSize() {
        return 0;
    }

    /** Struct entry: the node URI without data. */
    public CommandItem getStruct() {
        return new CommandItem(null, new Source(mUri), null, null, false);
    }

    /** StructData entry: the node URI with its value for a leaf. */
    public CommandItem getStructData() {
        return isLeaf() ? toItem() : getStruct();
    }

    public String getProperty(int property) {
        switch (property) {
            case 1:
                return mAcl == null ? null : mAcl.toString();
            case 2:
                // With no explicit format, a leaf reports "chr" and an interior node reports
                // "node".
                return mFormat == null ? (isLeaf() ? "chr" : "node") : mFormat;
            case 4:
                return mName;
            case 8:
                // Interior nodes have no Size property, so the answer is null.
                return isLeaf() ? String.valueOf(getSize()) : null;
            case 16:
                return mTitle;
            case 32:
                return mTStamp;
            case 64:
                return mType;
            case 128:
                return String.valueOf(mVersion);
            default:
                return null;
        }
    }

    public CommandItem getPropertyItem(int property) {
        String name = com.talletia.zdm.tree.property.NodeProperties.nameOf(property);
        AuthMeta meta = new AuthMeta();
        meta.setFormat("chr");
        String value = getProperty(property);
        // The URI gets a "?prop=" suffix with the property name; a null value is sent as empty
        // text.
        return new CommandItem(null, new Source(mUri + "?prop=" + name), meta,
                new DataObject(value == null ? "" : value), false);
    }

    /** Replace of a property: only ACL, Name and Title may change. */
    public boolean setProperty(int property, CommandItem item) {
        // Item data missing means the property is set to null.
        String value = item.getData() == null ? null : item.getData().getText();
        switch (property) {
            case 1:
                mAcl = new AclRecord(value);
                return true;
            case 4:
                // The parent prefix keeps the trailing slash: URI "./A/B" renamed to "C" becomes
                // "./A/C". With no slash the prefix is empty and the URI becomes the new name.
                String parent = mUri == null ? null : mUri.substring(0, mUri.lastIndexOf('/') + 1);
                mName = value;
                if (parent != null) {
                    mUri = parent + value;
                }
                return true;
            case 16:
                mTitle = value;
                return true;
            // Any other property number is refused with false and the node is left unchanged.
            default:
                return false;
        }
    }

    public CommandItem toItem() {
        AuthMeta meta = new AuthMeta();
        meta.setFormat(getProperty(2));
        if (mType != null) {
            meta.setType(mType);
        }
        return new CommandItem(null, new Source(mUri), meta, new DataObject(getStringValue()), false);
    }

    /** Builds a node from an Add/Replace item: Format "node" gives an interior node. */
    public static DmNode fromItem(CommandItem item) throws NodeException {
        String uri = item.getTarget().getLocUri();
        AuthMeta meta = item.getMeta();
        String format = meta == null ? null : meta.getFormat();
        String type = meta == null ? null : meta.getType();
        DmNode node;
        // The format is matched case-insensitively; any other or missing format makes a leaf, and
        // a missing format defaults to "chr".
        if ("node".equalsIgnoreCase(format)) {
            node = new InteriorNode(uri, 1, type, null);
        } else {
            String text = item.getData() == null ? null : item.getData().getText();
            // String.getBytes() uses the platform default charset; missing data gives an empty
            // value of size 0.
            byte[] value = text == null ? new byte[0] : text.getBytes();
            node = new LeafNode(uri, format == null ? "chr" : format, 1, type, null, value.length,
                    null, null, 0, value);
        }
        // Sets the name to the last segment of the target URI, whatever the constructor derived.
        node.setUri(uri);
        return node;
    }

    public Node toTndsNode(int flags) {
        Node node = new Node();
        node.setName(mName);
        node.setPath(mUri);
        NodeProperties props = new NodeProperties();
        // TNDS bits differ from the property codes: ACL, Format, TStamp, Type, VerNo, Title and
        // Value map to 1, 2, 4, 8, 16, 32 and 64.
        if ((flags & 1) != 0 && mAcl != null) {
            props.setAcl(mAcl.toString());
        }
        if ((flags & 2) != 0) {
            props.setFormat(getProperty(2));
        }
        if ((flags & 4) != 0 && mTStamp != null) {
            props.setTstamp(mTStamp);
        }
        if ((flags & 8) != 0 && mType != null) {
            props.setType(mType);
        }
        if ((flags & 16) != 0) {
            props.setVerNo(String.valueOf(mVersion));
        }
        if ((flags & 32) != 0 && mTitle != null) {
            props.setTitle(mTitle);
        }
        node.setMeta(props);
        // A value is written only for leaves; interior nodes never carry one even when bit 64 is
        // set.
        if ((flags & 64) != 0 && isLeaf()) {
            node.setValue(getStringValue());
        }
        return node;
    }

    public static DmNode fromTndsNode(Node tnds) throws NodeException {
        NodeProperties props = tnds.getMeta();
        String format = props == null ? null : props.getFormat();
        String type = props == null ? null : props.getType();
        AclRecord acl = props == null || props.getAcl() == null ? null : new AclRecord(props.getAcl());
        DmNode node;
        // Without an explicit format, a node with no value but with children is taken as interior;
        // a childless, valueless node becomes an empty leaf.
        if ("node".equalsIgnoreCase(format) || (tnds.getValue() == null && !tnds.getChildren().isEmpty())) {
            node = new InteriorNode(tnds.getName(), 1, type, acl);
            for (Node child : tnds.getChildren()) {
                // Only the child names are recorded; the children themselves are not converted
                // here.
                node.addChildName(child.getName());
            }
        } else {
            byte[] value = tnds.getValue() == null ? new byte[0] : tnds.getValue().getBytes();
            node = new LeafNode(tnds.getName(), format == null ? "chr" : format, 1, type, acl,
                    value.length, null, null, 0, value);
        }
        if (props != null) {
            node.setTitle(props.getTitle());
        }
        return node;
    }

    /** True when a read handler is registered for this node's path (dynamic value). */
    public boolean needsRefresh() {
        // Always false for interior nodes, so refresh is only useful on leaves.
        return isLeaf() && DmEngine.getInstance().getObjectManager().hasReadHandler(mUri);
    }

    /** Reads the dynamic value through the registered read handler. */
    public void refresh() {
        byte[] value = DmEngine.getInstance().getObjectManager().readNode(mUri);
        // A null read leaves the stored value as it was.
        if (value != null && this instanceof LeafNode) {
            try {
                ((LeafNode) this).setValue(value);
            } catch (NodeException e) {
                // a leaf always accepts a value
            }
        }
    }

    @Override
    public DmNode clone() {
        try {
            DmNode copy = (DmNode) super.clone();
            // Object.clone copies fields shallowly, so the child name list gets its own copy;
            // otherwise adding a child to the copy would change the original too.
            copy.mChildNames = new ArrayList<>(mChildNames);
            return copy;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mUri + "]";
    }
}
