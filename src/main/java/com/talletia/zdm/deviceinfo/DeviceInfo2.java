/*
 * Holds the device identity (id, manufacturer, model, DM version and language) plus an optional
 * map of extra values. loadFrom reads the five fixed ./DevInfo paths through a StateSerializer
 * and, when a list of extra keys is present, rebuilds the extras map from them; getLocUri supplies
 * the device id as the message source address.
 */
package com.talletia.zdm.deviceinfo;

import com.talletia.zdm.engine.tree.store.StateSerializer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DeviceInfo2 implements Serializable {
    private String devId;
    private String man;
    private String mod;
    private String dmVersion;
    private String lang;
    private Map<String, Object> extras;
    /**
     * When non-null, each entry serves as a full path for hs.read in loadFrom and as the key of
     * its value in extras.
     */
    private List<String> extraKeys;

    public DeviceInfo2() {
    }

    public DeviceInfo2(String devId, String man, String mod, String dmVersion, String lang) {
        this.devId = devId;
        this.man = man;
        this.mod = mod;
        this.dmVersion = dmVersion;
        this.lang = lang;
    }

    public String getDevId() {
        return devId;
    }

    public void loadFrom(StateSerializer hs) {
        setDevId(hs.read("./DevInfo/DevId"));
        setMan(hs.read("./DevInfo/Man"));
        setMod(hs.read("./DevInfo/Mod"));
        setDmVersion(hs.read("./DevInfo/DmV"));
        setLang(hs.read("./DevInfo/Lang"));
        // With no key list, extras is left untouched and keeps any map given to setExtras; with
        // one, a fresh HashMap replaces it, so earlier entries are dropped.
        if (extraKeys != null) {
            extras = new HashMap<String, Object>();
            for (String key : extraKeys) {
                extras.put(key, hs.read(key));
            }
        }
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public String getMan() {
        return man;
    }
    /**
     * Empty hook: it reads nothing.
     */
    public void loadExtra(StateSerializer hs){}

    public void setMan(String man) {
        this.man = man;
    }

    public String getMod() {
        return mod;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

    public String getDmVersion() {
        return dmVersion;
    }

    public void setDmVersion(String dmVersion) {
        this.dmVersion = dmVersion;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    /** Source LocURI of the client's messages (the device id). */
    public String getLocUri() {
        return getDevId();
    }
}
