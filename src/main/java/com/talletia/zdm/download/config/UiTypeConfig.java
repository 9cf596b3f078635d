/*
 * Reads an integer UIType tag and keeps 0 when the tag is missing, empty or unparsable. The value
 * is not trimmed, so " 2" fails parsing and leaves 0.
 */
package com.talletia.zdm.download.config;

import android.text.TextUtils;

public class UiTypeConfig {
    private int uiType = 0;

    public UiTypeConfig(){
        uiType = 0;
    }
    public UiTypeConfig(String UiType){
        String sUiType = TagExtractor.extractTag("UIType", UiType);
        if (!TextUtils.isEmpty(sUiType)) {
            try {
                uiType = Integer.parseInt(sUiType);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
