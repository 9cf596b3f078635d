/*
 * Holds one earbud's OTA address and a version string that the constructor reformats, plus an
 * integer form of that version used for comparison. The input must be at least 7 characters long,
 * and the reformatted digits must parse as an int.
 */
package com.talletia.zdm.module.livebuds;

import com.talletia.zdm.util.LogUtil;

public class Headset {
    private String otaAddress;
    private String version;
    private int versionCode;

    public Headset(String otaAddress, String version) {
        this.otaAddress = otaAddress;
        this.version = getVersionString(version);
        // Drops the leading "v" and parses the rest, so "v10217" gives versionCode 10217.
        // Non-digits throw NumberFormatException.
        this.versionCode = Integer.parseInt(this.version.substring(1));
        LogUtil.logDebug("otaAddress: " + this.otaAddress + ", versionCode: " + versionCode + ", version: " + this.version);
    }

    private String getVersionString(String version) {
        version = "v" + version.substring(1, 2) + version.substring(3, 4) + version.substring(5, 6) + version.substring(7);
        LogUtil.logDebug("version: " + version);
        return version;
    }

    public String getVersion() {
        return version;
    }

    public String getOtaAddress() {
        return otaAddress;
    }

    public int getVersionCode() { return versionCode; }

}
