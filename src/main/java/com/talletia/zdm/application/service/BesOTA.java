/*
 * Process-wide static holder for BES over-the-air update state: the BLE address, the model, left
 * and right versions and addresses, and two flags. Nothing here is persisted, so every value
 * returns to its default when the process restarts. ZdmServiceHandler reads isBesOtaSearched and
 * isIsBesOta to choose the install flag byte, and its install-error callback sets isBesOta.
 */
package com.talletia.zdm.application.service;

public class BesOTA {

    private static String bleAddr = "";
    private static boolean isBesOta = false;
    /**
     * Unlike the other strings this starts as null, so callers of getOtaModel must handle null
     * until a model is set.
     */
    private static String otaModel;
    private static String otaVersionLeft = "";
    private static String otaVersionRight = "";

    private static String otaAddrLeft = "";
    private static String otaAddrRight = "";
    /**
     * When true, doInstall passes flag 0; it is checked before isBesOta, which leads to flag 1.
     */
    private static boolean isBesOtaSearched = false;

    public static String getBleAddr() {
        return bleAddr;
    }

    public static String getOtaAddrLeft() {
        return otaAddrLeft;
    }

    public static String getOtaAddrRight() {
        return otaAddrRight;
    }

    public static String getOtaModel() {
        return otaModel;
    }

    public static String getOtaVersionLeft() {
        return otaVersionLeft;
    }

    public static String getOtaVersionRight() {
        return otaVersionRight;
    }

    public static boolean isBesOtaSearched() {
        return isBesOtaSearched;
    }

    public static boolean isIsBesOta() {
        return BesOTA.isBesOta;
    }

    public static void setBesOta(boolean isBesOta) {
        BesOTA.isBesOta = isBesOta;
    }

    public static void setBesOtaSearched(boolean isBesOtaSearched) {
        BesOTA.isBesOtaSearched = isBesOtaSearched;
    }

    public static void setBleAddr(String bleAddr) {
        BesOTA.bleAddr = bleAddr;
    }

    public static void setOtaAddrLeft(String otaAddrLeft) {
        BesOTA.otaAddrLeft = otaAddrLeft;
    }

    public static void setOtaAddrRight(String otaAddrRight) {
        BesOTA.otaAddrRight = otaAddrRight;
    }

    public static void setOtaModel(String otaModel) {
        BesOTA.otaModel = otaModel;
    }

    public static void setOtaVersionLeft(String otaVersionLeft) {
        BesOTA.otaVersionLeft = otaVersionLeft;
    }

    public static void setOtaVersionRight(String otaVersionRight) {
        BesOTA.otaVersionRight = otaVersionRight;
    }

}
