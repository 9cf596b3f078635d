/*
 * Abstract string-keyed settings store: subclasses supply init, getValue and setValue, and every
 * typed getter and setter here converts through strings on top of them. Getters return the
 * caller's default when a key is absent, and the numeric getters also do so when the text does not
 * parse. A "version" key drives checkVersion, which runs the onUpgrade hook when that key is
 * missing. initialize writes the current version before calling init. The static fields hold key
 * names for APN, port and proxy settings.
 */
package com.talletia.zdm.config;

public abstract class ConfigStore {
    public static String APN_KEY = "APN";
    public static String DELAY_INSTALL_FLAG = "delay_install";
    public static String DM_APN_HAVE_READED = "DmapnHaveReaded";
    public static String DM_NEW_APN = "newDmApn";
    public static String DM_NEW_PORT = "newDmPort";
    public static String DM_NEW_PROXY = "newDmProxy";
    public static String GPRS_APN_HAVE_READED = "GprsapnHaveReaded";
    public static String GPRS_CMNET_APN_HAVE_READED = "GprsCmNetapnHaveReaded";
    public static String NEW_GPRS_APN = "newGprsApn";
    public static String NEW_GPRS_CMNET_APN = "newGprsCmNetApn";
    public static String NEW_GPRS_CMNET_PORT = "newGprsCmNetPort";
    public static String NEW_GPRS_CMNET_PROXY = "newGprsCmNetProxy";
    public static String NEW_GPRS_PORT = "newGprsPort";
    public static String NEW_GPRS_PROXY = "newGprsProxy";
    public static String OLD_APN_ID = "OldApnId";
    public static String PORT_KEY = "Port";
    public static String PREFERENCE_CMNET_APN_ID = "preferenceCmNetApnId";
    public static String PROXY_KEY = "Proxy";
    protected boolean loaded = false;
    protected String version;
    protected boolean versionChecked = false;

    protected abstract boolean init();

    /**
     * Only the first call per instance inspects storage; later calls return 0 straight away. When
     * a version is present it is cached in the version field and 0 is returned. When it is absent,
     * onUpgrade runs and -1 is returned.
     */
    public int checkVersion() {
        if (this.versionChecked) {
            return 0;
        }
        if (getValue("version") != null) {
            this.version = getString("version", "0.1.0");
            this.versionChecked = true;
            return 0;
        }
        onUpgrade();
        this.versionChecked = true;
        return -1;
    }

    protected abstract String getValue(String str);

    protected abstract void setValue(String str, String str2);

    public String getTreePath() {
        return "/data/data/com.talletia.zdm/files/tree.xml";
    }

    /**
     * Empty hook that subclasses can override to act when no version is stored.
     */
    protected void onUpgrade() {
    }

    /**
     * The version is written before init runs, so it stays stored even when init fails. Returns 0
     * on success and -2 otherwise.
     */
    public int initialize() {
        setString("version", "0.1.0");
        if (init()) {
            return 0;
        }
        return -2;
    }

    public void setString(String key, String value) {
        setValue(key, value);
    }

    public void setInt(String key, int value) {
        setValue(key, String.valueOf(value));
    }

    public void setLong(String key, long value) {
        setValue(key, String.valueOf(value));
    }

    public void setBoolean(String key, boolean value) {
        setValue(key, value ? "true" : "false");
    }

    public String getString(String key, String def) {
        String value = getValue(key);
        if (value == null) {
            return def;
        }
        return value;
    }

    /**
     * Any unparsable text, such as "12a", falls back to def.
     */
    public int getInt(String key, int def) {
        int ret = def;
        String value = getValue(key);
        if (value == null) {
            return ret;
        }
        try {
            ret = Integer.parseInt(value);
        } catch (Exception e) {
        }
        return ret;
    }

    public long getLong(String key, long def) {
        long ret = def;
        String value = getValue(key);
        if (value == null) {
            return ret;
        }
        try {
            ret = Long.parseLong(value);
        } catch (Exception e) {
        }
        return ret;
    }

    public boolean getBoolean2(String key, boolean def) {
        boolean ret = def;
        String value = getValue(key);
        if (value == null) {
            return ret;
        }
        // Only "true" in any letter case yields true. Any other stored text, such as "yes" or "1",
        // gives false even when def is true.
        if (value.toLowerCase().equals("true")) {
            return true;
        }
        return false;
    }

    public boolean getBoolean(String key, boolean def) {
        return getBoolean2(key, def);
    }
}
