package com.talletia.zdm.syncml.model;

/**
 * &lt;Item&gt;: Target, Source, Meta, Data and the MoreData flag of a large-object chunk.
 */
public class CommandItem {
    private Target target;
    private Source source;
    private AuthMeta meta;
    private DataObject data;
    private boolean moreData;

    public CommandItem() {
    }

    public CommandItem(Target target, Source source, AuthMeta meta, DataObject data, boolean moreData) {
        this.target = target;
        this.source = source;
        this.meta = meta;
        this.data = data;
        this.moreData = moreData;
    }

    public Target getTarget() {
        return target;
    }

    /** A plain Source given as target is kept as a Target with the same LocURI and LocName. */
    public void setTarget(Source target) {
        if (target == null || target instanceof Target) {
            this.target = (Target) target;
        } else {
            this.target = new Target(target.getLocUri(), target.getLocName());
        }
    }

    public String getTargetUri() {
        return target == null ? null : target.getLocUri();
    }

    public Source getSource() {
        return source;
    }

    public AuthMeta getMeta() {
        return meta;
    }

    public void setMeta(AuthMeta meta) {
        this.meta = meta;
    }

    public DataObject getData() {
        return data;
    }

    public void setData(DataObject data) {
        this.data = data;
    }

    public boolean isMoreData() {
        return moreData;
    }

    public boolean isFlagged() {
        return moreData;
    }
}
