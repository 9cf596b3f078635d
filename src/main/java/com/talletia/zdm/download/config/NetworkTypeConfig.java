/*
 * Turns a free-form network setting into a bit mask with one hex digit per network: wifi 0x1, 2G
 * 0x10, 3G 0x100, 4G 0x1000, 5G 0x10000, mobile 0x100000. Matching is a case-insensitive substring
 * test. The first network matched sets the baseline: a negative token starts from every bit and
 * clears its own, a positive one starts from zero and sets its own. Later tokens only clear or set
 * their digit.
 */
package com.talletia.zdm.download.config;

public class NetworkTypeConfig {
    /**
     * Kept when no token matches: every network allowed.
     */
    private int networkFlags = 0x111111;
    public static String DOWNLOAD_NET = "DownloadNet";
    public static String WIFI = "wifi";
    public static String G2 = "2G";
    public static String G3 = "3G";
    public static String G4 = "4G";
    public static String G5 = "5G";
    public static String MOBILE = "Mobile";
    public static String NO_MOBILE = "NoMobile";
    public static String NO_5G = "No5G";
    public static String NO_4G = "No4G";
    public static String NO_3G = "No3G";
    public static String NO_2G = "No2G";
    public static String NO_WIFI = "NoWifi";

    public NetworkTypeConfig(){
    }

    public NetworkTypeConfig(String config){
        // Stays true until the first token matches, deciding whether that token resets the mask to
        // all or to none; a null config throws NullPointerException at the first toLowerCase.
        boolean unknown = true;

        //wifi
        if (config.toLowerCase().contains(NO_WIFI.toLowerCase())) {
            // Negative forms are tested first because "nowifi" contains "wifi"; the else keeps
            // NoWifi from also setting the wifi bit.
            unknown = false;
            networkFlags = 0x111111;
            networkFlags &= ~0x1;
        }else if (config.toLowerCase().contains(WIFI.toLowerCase())) {
            unknown = false;
            networkFlags = 0;
            networkFlags |= 0x1;
        }

        //2G
        if (config.toLowerCase().contains(NO_2G.toLowerCase())) {
            if (unknown) {
                unknown = false;
                networkFlags = 0x111111;
            }
            networkFlags &= ~0x10;
        }else if (config.toLowerCase().contains(G2.toLowerCase())) {
            if (unknown) {
                unknown = false;
                networkFlags = 0;
            }
            networkFlags |= 0x10;
        }

        //3G
        if (config.toLowerCase().contains(NO_3G.toLowerCase())) {
            if (unknown) {
                unknown = false;
                networkFlags = 0x111111;
            }
            networkFlags &= ~0x100;
        }else if (config.toLowerCase().contains(G3.toLowerCase())) {
            if (unknown) {
                unknown = false;
                networkFlags = 0;
            }
            networkFlags |= 0x100;
        }

        //4G
        if (config.toLowerCase().contains(NO_4G.toLowerCase())) {
            if (unknown) {
                unknown = false;
                networkFlags = 0x111111;
            }
            networkFlags &= ~0x1000;
        }else if (config.toLowerCase().contains(G4.toLowerCase())) {
            if (unknown) {
                unknown = false;
                networkFlags = 0;
            }
            // The baseline follows check order, not string order: for "4G;NoWifi" wifi is checked
            // first, giving 0x111110, and 4G then sets a bit already on.
            networkFlags |= 0x1000;
        }

        //5G
        if (config.toLowerCase().contains(NO_5G.toLowerCase())) {
            if (unknown) {
                unknown = false;
                networkFlags = 0x111111;
            }
            networkFlags &= ~0x10000;
        }else if (config.toLowerCase().contains(G5.toLowerCase())) {
            if (unknown) {
                unknown = false;
                networkFlags = 0;
            }
            networkFlags |= 0x10000;
        }

        //Mobile
        if (config.toLowerCase().contains(NO_MOBILE.toLowerCase())) {
            if (unknown) {
                unknown = false;
                networkFlags = 0x111111;
            }
            networkFlags &= ~0x100000;
        }else if (config.toLowerCase().contains(MOBILE.toLowerCase())) {
            if (unknown) {
                unknown = false;
                networkFlags = 0;
            }
            networkFlags |= 0x100000;
        }

        if (config.equalsIgnoreCase("all")) {
            // Only an exact "all", in any case, sets every bit; "all" inside a longer string has
            // no effect here.
            networkFlags |= 0x111111;
        }

        if (networkFlags == 0) {
            // Any zero mask falls back to every network allowed.
            networkFlags = 0x111111;
        }
    }
}
