/*
 * Holds the parsed SyncHdr fields, all final except the credential, which setCred can replace
 * after parsing. Several getters are aliases returning the same field under another name.
 * isNonceEmpty and getNonce walk from the header Meta to its NextNonce and then to the nonce
 * bytes. getNonce turns those bytes into text only when every step is present.
 */
package com.talletia.zdm.syncml.model;

/**
 * &lt;SyncHdr&gt;: VerDTD, VerProto, SessionID, MsgID, Target, Source, RespURI, NoResp, Cred, Meta.
 */
public class ProtocolConfig {
    private final VerDtd verDtd;
    private final ProtocolVersion verProto;
    private final SessionId sessionId;
    private final String msgId;
    private final Target target;
    private final Source source;
    private final String respUri;
    private final boolean noResp;
    /**
     * Not final, unlike the other fields, so the credential can be swapped through setCred after
     * the header is built.
     */
    private Cred cred;
    private final AuthMeta meta;

    public ProtocolConfig(VerDtd verDtd, ProtocolVersion verProto, SessionId sessionId, String msgId, Target target,
            Source source, String respUri, boolean noResp, Cred cred, AuthMeta meta) {
        this.verDtd = verDtd;
        this.verProto = verProto;
        this.sessionId = sessionId;
        this.msgId = msgId;
        this.target = target;
        this.source = source;
        this.respUri = respUri;
        this.noResp = noResp;
        this.cred = cred;
        this.meta = meta;
    }

    public VerDtd getVerDtd() {
        return verDtd;
    }

    public VerDtd getDtdVersion() {
        return verDtd;
    }

    public ProtocolVersion getVerProto() {
        return verProto;
    }

    public ProtocolVersion getProtocolVersion() {
        return verProto;
    }

    public SessionId getSessionId() {
        return sessionId;
    }

    public String getSessionIdValue() {
        return sessionId == null ? null : sessionId.getValue();
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMessageId() {
        return msgId;
    }

    /** The MsgID, which the answer's Status refers to as MsgRef. */
    public String getOwnerName() {
        return msgId;
    }

    public Target getTarget() {
        return target;
    }

    public Source getSource() {
        return source;
    }

    public String getRespUri() {
        return respUri;
    }

    public Boolean getNoResp() {
        return noResp;
    }

    /** With NoResp the sender wants no Status for this message. */
    public boolean isHeaderDisabled() {
        return noResp;
    }

    public Cred getCred() {
        return cred;
    }

    public Cred getCredential() {
        return cred;
    }

    public void setCred(Cred cred) {
        this.cred = cred;
    }

    public AuthMeta getMeta() {
        return meta;
    }

    public AuthMeta getSessionNonce() {
        return meta;
    }

    /**
     * True when any link is missing: no Meta, no NextNonce in it, or a nonce with null bytes. An
     * empty byte array still counts as present.
     */
    public boolean isNonceEmpty() {
        return meta == null || meta.getNextNonce() == null || meta.getNextNonce().getValue() == null;
    }

    /** The header Meta's NextNonce as text. */
    public String getNonce() {
        // Converts the bytes with the platform default charset and does no Base64 decoding, so a
        // nonce parsed from b64 text comes back as that Base64 text.
        return isNonceEmpty() ? null : new String(meta.getNextNonce().getValue());
    }
}
