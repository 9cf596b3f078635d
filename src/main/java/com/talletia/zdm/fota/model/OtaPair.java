/*
 * Holds the left and right ear versions together with the TWS status and master ear, both parsed
 * from strings. It chooses which ear's version to report: getUpdateAddress returns a version
 * string, not an address.
 */
package com.talletia.zdm.fota.model;

public class OtaPair {

    private int twsStatus;
    private int masterEar;
    private OtaVersion left;
    private OtaVersion right;

    public OtaPair(OtaVersion left, OtaVersion right, String tws, String masterEar) {

        this.left = left;
        this.right = right;
        // parseInt throws NumberFormatException for null or non-numeric input, so construction
        // fails rather than falling back to a default.
        this.twsStatus = Integer.parseInt(tws);
        this.masterEar = Integer.parseInt(masterEar);

    }

    public String getLeftOtaAddress() {
        return this.left.getOtaAddress();
    }

    public String getRightOtaAddress() {
        return this.right.getOtaAddress();
    }

    public OtaVersion getLeftVersion() {
        return left;
    }

    public OtaVersion getRightVersion() {
        return right;
    }

    /**
     * 右耳版本大于左耳是，更新左耳
     * 右耳版本为0，只有左耳，更新左耳
     */
    public String getUpdateAddress() {
        boolean leftFlag = true;
        // With status 0 the left ear is chosen unless its code is 0.
        if (twsStatus == 0) {
            leftFlag = left.getVersionCode() != 0;
        } else {
            if (right.getVersionCode() == 0) {
                leftFlag = true;
            } else if (left.getVersionCode() == 0) {
                leftFlag = false;
            } else {
                // When both codes are present the lower code wins and ties go left; for example,
                // left 120 and right 130 selects left.
                leftFlag = left.getVersionCode() <= right.getVersionCode();
            }
        }

        OtaVersion version;
        if (leftFlag){
            version = left;
        }else{
            version = right;
        }

        return version.getVersion();
    }

    public int getTwsStatus() {
        return twsStatus;
    }

    public int getMasterEar() {
        return masterEar;
    }
}
