package com.talletia.zdm.syncml.model;

import com.talletia.zdm.mgmt.tree.MgmtTree;

/**
 * &lt;Data&gt; of an Item: text, or a management tree (TNDS) when the item carries one.
 */
public class DataObject {
    private String data;
    private MgmtTree tree;

    public DataObject() {
    }

    public DataObject(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public String getValue() {
        return data;
    }

    public String getText() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public MgmtTree getTree() {
        return tree;
    }

    public MgmtTree getMgmtTree() {
        return tree;
    }

    public void setTree(MgmtTree tree) {
        this.tree = tree;
    }
}
