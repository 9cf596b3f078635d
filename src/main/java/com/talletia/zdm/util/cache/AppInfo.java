/*
 * Declares read-only accessors for an app id, a version and a token, all as strings.
 */
package com.talletia.zdm.util.cache;

public interface AppInfo {

    String getAppId();

    String getVersion();

    String getToken();
}
