/*
 * Pairs a message's SyncHdr with its SyncBody, both fixed at construction. The three header
 * getters all return the same object, and so do the two body getters.
 */
package com.talletia.zdm.syncml.model;

/**
 * A whole &lt;SyncML&gt; message: header and body.
 */
public class MessageContext {
    private final ProtocolConfig header;
    private final ResponseMessage body;

    public MessageContext(ProtocolConfig header, ResponseMessage body) {
        this.header = header;
        this.body = body;
    }

    public ProtocolConfig getSyncHdr() {
        return header;
    }

    public ProtocolConfig getProtocolConfig() {
        return header;
    }

    public ProtocolConfig getHeader() {
        return header;
    }

    public ResponseMessage getSyncBody() {
        return body;
    }

    public ResponseMessage getResponseMessage() {
        return body;
    }
}
