/*
 * Wraps one ear's OTA address with its version, reformatted to a "v" prefix plus digits and parsed
 * into an integer code used for comparing ears.
 */
package com.talletia.zdm.fota.model;

import com.talletia.zdm.util.LogUtil;

public class OtaVersion {
    private String otaAddress;
    private String version;
    private int versionCode;

    public OtaVersion(String otaAddress,String version){
        this.otaAddress = otaAddress;
        this.version = formatVersion(version);
        this.versionCode = Integer.parseInt(this.version.substring(1));
        LogUtil.logDebug("otaAddress: "+this.otaAddress+", versionCode: "+this.versionCode+", version: "+this.version);
    }

    private String formatVersion(String version){
        // Keeps the characters at indexes 1, 3 and 5 and everything from index 7 onward. Input
        // shorter than 7 characters throws.
        String formatVersion = "v"+version.substring(1,2)+version.substring(3,4)+version.substring(5,6)+version.substring(7);
        LogUtil.logDebug("version: "+formatVersion);
        return formatVersion;
    }
    public String getVersion() {
        return version;
    }

    public String getOtaAddress() {
        return otaAddress;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
