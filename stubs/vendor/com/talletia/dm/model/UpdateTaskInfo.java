/*
 * Replacement for the vendor's firmware-status report SDK (outside code): the report's fields.
 */
package com.talletia.dm.model;

public class UpdateTaskInfo {
    private int mUpdateType;
    private String mDeviceId;
    private String mProductId;
    private String mAppVersion;
    private String mCorrelator;
    private String mServerUrl;
    private int mServerPort;
    private String mPayload;
    private String mSessionKey;
    private String mChecksum;

    public void setUpdateType(int updateType) { mUpdateType = updateType; }
    public int getUpdateType() { return mUpdateType; }
    public void setDeviceId(String deviceId) { mDeviceId = deviceId; }
    public String getDeviceId() { return mDeviceId; }
    public void setProductId(String productId) { mProductId = productId; }
    public String getProductId() { return mProductId; }
    public void setAppVersion(String appVersion) { mAppVersion = appVersion; }
    public String getAppVersion() { return mAppVersion; }
    public void setCorrelator(String correlator) { mCorrelator = correlator; }
    public String getCorrelator() { return mCorrelator; }
    public void setServerUrl(String serverUrl) { mServerUrl = serverUrl; }
    public String getServerUrl() { return mServerUrl; }
    public void setServerPort(int serverPort) { mServerPort = serverPort; }
    public int getServerPort() { return mServerPort; }
    public void setPayload(String payload) { mPayload = payload; }
    public String getPayload() { return mPayload; }
    public void setSessionKey(String sessionKey) { mSessionKey = sessionKey; }
    public String getSessionKey() { return mSessionKey; }
    public void setChecksum(String checksum) { mChecksum = checksum; }
    public String getChecksum() { return mChecksum; }
}
