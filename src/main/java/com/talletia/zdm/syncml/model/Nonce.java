package com.talletia.zdm.syncml.model;

import com.talletia.zdm.util.id.Base64;

/**
 * &lt;NextNonce&gt;: holds the bytes as given. A parsed nonce holds the text of the element (Base64
 * when the Meta Format is b64); a nonce made here holds the raw nonce.
 */
public class Nonce {
    private final byte[] value;

    public Nonce(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    public byte[] getBytes() {
        return value;
    }

    /** The text sent in a Chal, whose Meta Format is b64. */
    public String getBase64Value() {
        return value == null ? null : new String(Base64.encode(value));
    }
}
