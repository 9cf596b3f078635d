/*
 * Sorts a firmware file name by ear: 0 for the right image, 1 for the left, and -1 if the prefix
 * or suffix does not match.
 */
package com.talletia.zdm.fota.model;

import com.talletia.zdm.util.LogUtil;

public class FirmwareFileClassifier {
    public static int getEarSide(String fileName) {
        LogUtil.logDebug("kkkkk name: " + fileName);
        if (fileName.startsWith("eb66g_2300hp3_v")) {
            if (fileName.endsWith("_app_r.bin"))
                return 0;
            if (fileName.endsWith("_app_l.bin"))
                return 1;
        }
        return -1;
    }
}
