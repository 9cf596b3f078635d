/*
 * Wraps an AuthInfo. getData, getType and getMeta read through to it, so the AuthInfo must be
 * non-null before they are called.
 */
package com.talletia.zdm.syncml.model;

/**
 * &lt;Cred&gt;.
 */
public class Cred {
    private final AuthInfo authInfo;

    public Cred(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public String getData() {
        return authInfo.getData();
    }

    public String getType() {
        return authInfo.getType();
    }

    public AuthMeta getMeta() {
        return authInfo.getMeta();
    }
}
