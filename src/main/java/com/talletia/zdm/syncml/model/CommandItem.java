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

    /** A Target is the item's target; a plain Source (e.g. a Results item's URI) is its source. */
    public void setTarget(Source target) {
        if (target == null || target instanceof Target) {
            this.target = (Target) target;
        } else {
            this.source = target;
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
