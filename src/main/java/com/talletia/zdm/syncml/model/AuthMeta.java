package com.talletia.zdm.syncml.model;

/**
 * &lt;Meta&gt; with its MetInf children (Format, Type, Mark, Size, NextNonce, MaxMsgSize,
 * MaxObjSize). Unset fields are null and are left out when written.
 */
public class AuthMeta {
    private String format;
    private String type;
    private String mark;
    private Long size;
    private Nonce nextNonce;
    private Long maxMsgSize;
    private Long maxObjSize;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The Type of a Cred Meta is the authentication type. */
    public void setAuthType(String authType) {
        this.type = authType;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Nonce getNextNonce() {
        return nextNonce;
    }

    public void setNonce(Nonce nonce) {
        this.nextNonce = nonce;
    }

    public Long getMaxMsgSize() {
        return maxMsgSize;
    }

    public void setMaxMsgSize(Long maxMsgSize) {
        this.maxMsgSize = maxMsgSize;
    }

    /** The session package's header sets MaxMsgSize under this name. */
    public void setMinTimeout(Long maxMsgSize) {
        this.maxMsgSize = maxMsgSize;
    }

    public Long getMaxObjSize() {
        return maxObjSize;
    }

    public void setMaxObjSize(Long maxObjSize) {
        this.maxObjSize = maxObjSize;
    }

    /** The session package's header sets MaxObjSize under this name. */
    public void setMaxTimeout(Long maxObjSize) {
        this.maxObjSize = maxObjSize;
    }
}
