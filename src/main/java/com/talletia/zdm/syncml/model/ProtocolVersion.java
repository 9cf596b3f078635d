package com.talletia.zdm.syncml.model;

/**
 * SyncML &lt;VerProto&gt; value, e.g. "DM/1.2".
 */
public class ProtocolVersion extends StringValue {

    public ProtocolVersion(String value) {
        super(value);
    }
}
