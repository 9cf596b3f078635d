/*
 * Replacement for the phone maker's app-update client (outside code): the answer of one update
 * check, as the app-update server gave it.
 */
package com.talletia.mifavor.upgrade;

public class CheckResult {
    /** The server holds no newer build of the package. */
    public static final int NO_UPDATE = 0;
    /** The server holds a newer build; getVersion/getVersionCode name it. */
    public static final int HAS_UPDATE = 1;

    private final int mResultCode;
    private final String mVersion;
    private final int mVersionCode;
    /** Where the newer build is fetched from (empty when there is none). */
    final String mDownloadUrl;

    CheckResult(int resultCode, String version, int versionCode, String downloadUrl) {
        mResultCode = resultCode;
        mVersion = version;
        mVersionCode = versionCode;
        mDownloadUrl = downloadUrl;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public String getVersion() {
        return mVersion;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    @Override
    public String toString() {
        return "CheckResult{resultCode=" + mResultCode + ", version=" + mVersion
                + ", versionCode=" + mVersionCode + "}";
    }
}
