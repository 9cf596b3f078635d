package com.talletia.zdm.syncml.model;

/**
 * HMAC credential from an x-syncml-hmac transport header:
 * {@code algorithm=MD5, username="name", mac=digest}. The header's mac is the server's; the one
 * computed here over the received message is set with {@link #setMac(String)}.
 */
public class MacAuthInfo extends AuthInfo {
    private String algorithm = "MD5";
    private String username;
    private String serverHmac;
    private String clientHmac;

    public MacAuthInfo(String header) {
        super("syncml:auth-MAC", null, false);
        for (String part : header.split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            if ("algorithm".equalsIgnoreCase(key)) {
                algorithm = value;
            } else if ("username".equalsIgnoreCase(key)) {
                username = value;
            } else if ("mac".equalsIgnoreCase(key)) {
                serverHmac = value;
            }
        }
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setMac(String mac) {
        this.clientHmac = mac;
    }

    public String getServerHmac() {
        return serverHmac;
    }

    public String getClientHmac() {
        return clientHmac;
    }

    @Override
    public String getData() {
        return serverHmac;
    }
}
