/*
 * Wraps the Meta of a Chal. The factories build one with the auth type, b64 format and no nonce,
 * which setNonce adds later. A parsed Chal without Meta has a null meta, and the getters answer
 * that with null.
 */
package com.talletia.zdm.syncml.model;

/**
 * &lt;Chal&gt;: a Meta naming the auth type the other side must use, the Format (b64) and, for md5
 * and HMAC, the NextNonce.
 */
public class AuthHeader {
    private final AuthMeta meta;

    public AuthHeader(AuthMeta meta) {
        this.meta = meta;
    }

    /**
     * Each call makes a fresh Meta, so headers built by the factories never share state.
     */
    private static AuthHeader create(String type) {
        AuthMeta meta = new AuthMeta();
        meta.setType(type);
        meta.setFormat("b64");
        return new AuthHeader(meta);
    }

    public static AuthHeader createBasic() {
        return create("syncml:auth-basic");
    }

    public static AuthHeader createMd5() {
        return create("syncml:auth-md5");
    }

    public static AuthHeader createMac() {
        return create("syncml:auth-MAC");
    }

    public void setNonce(Nonce nonce) {
        meta.setNonce(nonce);
    }

    public AuthMeta getMeta() {
        return meta;
    }

    /**
     * getAuthType and getNextNonce are aliases of getType and getNonce.
     */
    public String getType() {
        return meta == null ? null : meta.getType();
    }

    public String getAuthType() {
        return getType();
    }

    public String getFormat() {
        return meta == null ? null : meta.getFormat();
    }

    public Nonce getNonce() {
        return meta == null ? null : meta.getNextNonce();
    }

    public Nonce getNextNonce() {
        return getNonce();
    }
}
