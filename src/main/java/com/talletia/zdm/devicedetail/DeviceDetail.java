/*
 * Holds device detail values as strings: URI length and depth limits, device type, OEM, firmware,
 * software and hardware versions, and large-object support. loadFrom fills every field from fixed
 * paths under ./DevDetail through a StateSerializer, replacing whatever either constructor set.
 */
package com.talletia.zdm.devicedetail;

import com.talletia.zdm.engine.tree.store.StateSerializer;

import java.io.Serializable;

public class DeviceDetail implements Serializable {
    /**
     * The three URI limits are stored as the text read from the tree and are never parsed into
     * numbers here.
     */
    private String maxDepth;
    private String maxTotLen;
    private String maxSegLen;
    private String devType;
    private String oem;
    private String fwVersion;
    private String swVersion;
    private String hwVersion;
    private String lrgObj;

    public DeviceDetail() {
    }

    public DeviceDetail(String maxDepth, String maxTotLen, String maxSegLen, String devType, String oem, String fwVersion, String swVersion, String hwVersion, String lrgObj) {
        this.maxDepth = maxDepth;
        this.maxTotLen = maxTotLen;
        this.maxSegLen = maxSegLen;
        this.devType = devType;
        this.oem = oem;
        this.fwVersion = fwVersion;
        this.swVersion = swVersion;
        this.hwVersion = hwVersion;
        this.lrgObj = lrgObj;
    }

    public void loadFrom(StateSerializer hs) {
        // Paths are absolute and fixed, so unlike the account paths they depend on no root and
        // need no recomputation.
        setMaxDepth(hs.read("./DevDetail/URI/MaxDepth"));
        setMaxTotLen(hs.read("./DevDetail/URI/MaxTotLen"));
        setMaxSegLen(hs.read("./DevDetail/URI/MaxSegLen"));
        setDevType(hs.read("./DevDetail/DevTyp"));
        setOem(hs.read("./DevDetail/OEM"));
        setFwVersion(hs.read("./DevDetail/FwV"));
        setSwVersion(hs.read("./DevDetail/SwV"));
        setHwVersion(hs.read("./DevDetail/HwV"));
        setLrgObj(hs.read("./DevDetail/LrgObj"));
    }

    public void setMaxDepth(String maxDepth) {
        this.maxDepth = maxDepth;
    }
    /**
     * Empty hook: calling it reads nothing and changes no field.
     */
    public void loadExtra(StateSerializer hs){}

    public void setMaxTotLen(String maxTotLen) {
        this.maxTotLen = maxTotLen;
    }

    public void setMaxSegLen(String maxSegLen) {
        this.maxSegLen = maxSegLen;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public void setOem(String oem) {
        this.oem = oem;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public void setLrgObj(String lrgObj) {
        this.lrgObj = lrgObj;
    }

}
