/*
 * Pairs the right and left Headset with a TWS status parsed from a string. getVersion picks which
 * ear's version stands for the pair.
 */
package com.talletia.zdm.module.livebuds;

public class HeadsetsInfo {
    private Headset rightEar;
    private Headset leftEar;
    private int tws_status;

    public HeadsetsInfo(Headset rightEar, Headset leftEar, String tws) {
        this.rightEar = rightEar;
        this.leftEar = leftEar;
        // A null or non-numeric tws string throws NumberFormatException here.
        this.tws_status = Integer.parseInt(tws);
    }

    public String getRightEarOtaAddress(){
        return rightEar.getOtaAddress();
    }

    public String getLeftEarOtaAddress(){
        return leftEar.getOtaAddress();
    }

    public String getRightEarVersion(){
        return rightEar.getVersion();
    }

    public String getLeftEarVersion(){
        return leftEar.getVersion();
    }

    public Headset getRightEar() {
        return rightEar;
    }

    public Headset getLeftEar() {
        return leftEar;
    }

    /**
     * With TWS status 0 this reports the right ear's version, or the left's when the right code is
     * 0. Otherwise it reports the lower code's version: right 10217 and left 10105 give the
     * left's, and ties give the right's.
     */
    public String getVersion() {
        if (tws_status == 0) {
            if (rightEar.getVersionCode() == 0) {
                return leftEar.getVersion();
            } else {
                return rightEar.getVersion();
            }
        } else if (rightEar.getVersionCode() > leftEar.getVersionCode()) {
            return leftEar.getVersion();
        } else {
            return rightEar.getVersion();
        }
    }

    public int getTwsStatus(){
        return tws_status;
    }
}
