/*
 * Wraps the SessionID text; equality comes from StringValue, by kind and text.
 */
package com.talletia.zdm.syncml.model;

/**
 * SyncML &lt;SessionID&gt; value.
 */
public class SessionId extends StringValue {

    public SessionId(String value) {
        super(value);
    }
}
