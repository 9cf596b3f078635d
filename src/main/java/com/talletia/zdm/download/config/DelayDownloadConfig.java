/*
 * Parses delayed-download settings out of a tagged config string, with one TagExtractor lookup per
 * field. A field keeps its default unless its tag exists and is non-empty, and for the numeric
 * fields the value must also pass NumberUtils.isNumeric.
 */
package com.talletia.zdm.download.config;

import com.talletia.zdm.download.description.NumberUtils;

public class DelayDownloadConfig {
    private String downloadInterval = "";
    /**
     * Stays -1 when DelayDownloadNum is absent, empty or fails the numeric check.
     */
    private int delayDownloadNum = -1;
    private int delayDownloadCompleteOper = 0;
    private int delayCompleteCountDown = -1;
    private int changeWifiDown = 0;

    public DelayDownloadConfig(){
    }

    public DelayDownloadConfig(String config){
        String downloadNum = TagExtractor.extractTag("DelayDownloadNum", config);
        if (downloadNum != null && !"".equals(downloadNum) && NumberUtils.isNumeric(downloadNum)) {
            // Trimmed before parsing, so a value like " 3 " yields 3 once isNumeric has accepted
            // it.
            delayDownloadNum= Integer.parseInt(downloadNum.trim());
        }

        String dInterval = TagExtractor.extractTag("DelayDownloadInterval", config);
        // The interval is kept as trimmed text with no numeric check; an absent tag leaves the
        // empty string.
        if (dInterval != null && !"".equals(dInterval)) {
            downloadInterval = dInterval.trim();
        }

        String completeOper = TagExtractor.extractTag("DelayDownloadCompleteOper", config);
        if (completeOper != null && !"".equals(completeOper) && NumberUtils.isNumeric(completeOper)) {
            delayDownloadCompleteOper= Integer.parseInt(completeOper.trim());
        }

        String downComCountDown = TagExtractor.extractTag("DelayCompleteCountDown", config);
        if (downComCountDown != null && !"".equals(downComCountDown) && NumberUtils.isNumeric(downComCountDown)) {
            delayCompleteCountDown= Integer.parseInt(downComCountDown.trim());
        }

        String changeWifi = TagExtractor.extractTag("ChangeWifiDown", config);
        if (changeWifi != null && !"".equals(changeWifi) && NumberUtils.isNumeric(changeWifi)) {
            changeWifiDown= Integer.parseInt(changeWifi.trim());
        }
    }
}
