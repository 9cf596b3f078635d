package com.talletia.zdm.syncml.model;

/**
 * SyncML &lt;VerDTD&gt; value, e.g. "1.2".
 */
public class VerDtd extends StringValue {

    public VerDtd(String value) {
        super(value);
    }
}
