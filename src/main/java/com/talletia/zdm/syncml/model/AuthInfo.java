package com.talletia.zdm.syncml.model;

import com.talletia.zdm.util.id.Base64;

/**
 * Content of a &lt;Cred&gt;: its Meta (Type = auth type, Format, NextNonce) and Data (basic:
 * b64 "user:password"; md5: the b64 digest).
 */
public class AuthInfo {
    private final AuthMeta meta;
    private final String data;
    private String userDigest;

    public AuthInfo(AuthMeta meta, String data) {
        this.meta = meta;
        this.data = data;
    }

    /**
     * With encodeB64 the data is Base64-encoded and the Meta Format set to b64.
     */
    public AuthInfo(String type, String data, boolean encodeB64) {
        this.meta = new AuthMeta();
        this.meta.setType(type);
        if (encodeB64) {
            this.meta.setFormat("b64");
            data = new String(Base64.encode(data.getBytes()));
        }
        this.data = data;
    }

    public AuthMeta getMeta() {
        return meta;
    }

    public String getData() {
        return data;
    }

    public String getType() {
        return meta == null ? null : meta.getType();
    }

    public Nonce getNonce() {
        return meta == null ? null : meta.getNextNonce();
    }

    public String getDigest() {
        return data;
    }

    public void setUserDigest(String userDigest) {
        this.userDigest = userDigest;
    }
}
