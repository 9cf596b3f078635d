/*
 * Builds delayed-install settings from a tagged config string the same way. Each tag overrides a
 * preset default only when it is present, non-empty and, for numbers, numeric.
 */
package com.talletia.zdm.download.config;

import com.talletia.zdm.download.description.NumberUtils;

public class DelayInstallConfig {
    /**
     * Public flag, set only when InstallCountDown parsed, so readers can tell the preset 20 from a
     * configured value.
     */
    public Boolean installCountDownSet = false;
    private String installInterval = "";
    /**
     * The preset defaults 6, 30 and 20 remain whenever the matching tag is missing or not numeric.
     */
    private int installNum = 6;
    private int installBattery = 30;
    private int installCountDown = 20;
    private int installCompleteOper = 0;

    public DelayInstallConfig(){
    }

    public DelayInstallConfig(String installConfig){
        String iInterval = TagExtractor.extractTag("DelayInstallInterval", installConfig);
        if (iInterval != null && !"".equals(iInterval)) {
            installInterval = iInterval.trim();
        }

        String iNum = TagExtractor.extractTag("DelayInstallNum", installConfig);
        if (iNum != null && !"".equals(iNum) && NumberUtils.isNumeric(iNum)) {
            installNum = Integer.parseInt(iNum.trim());
        }

        String iBattery = TagExtractor.extractTag("InstallBattery", installConfig);
        if (iBattery != null && !"".equals(iBattery) && NumberUtils.isNumeric(iBattery)) {
            installBattery = Integer.parseInt(iBattery.trim());
        }

        String icDown = TagExtractor.extractTag("InstallCountDown", installConfig);
        if (icDown != null && !"".equals(icDown) && NumberUtils.isNumeric(icDown)) {
            installCountDown = Integer.parseInt(icDown.trim());
            // Set together with the parse, so a tag of "20" still marks the countdown as
            // configured even though it equals the default.
            installCountDownSet = true;
        }

        String completeOper = TagExtractor.extractTag("DelayInstallCompleteOper", installConfig);
        if (completeOper != null && !"".equals(completeOper) && NumberUtils.isNumeric(completeOper)) {
            installCompleteOper= Integer.parseInt(completeOper.trim());
        }
    }
}
