/*
 * Extracts notification texts and broadcast target details from a tagged string. Each field is
 * null when its tag is absent, since TagExtractor returns null on no match.
 */
package com.talletia.zdm.download.config;

public class NotifyConfig {
    private String successMsg = null;
    private String failMsg = null;
    private String broadcastAction = null;
    private String broadcastPkg = null;
    private String broadcastExt = null;
    private static String SUCCESS_KEY = "succ";
    private static String FAIL_KEY = "fail";

    public NotifyConfig(){
    }

    public NotifyConfig(String notify){
        // Tags are case-sensitive, and the last occurrence of each wins.
        successMsg = TagExtractor.extractTag(SUCCESS_KEY, notify);
        failMsg = TagExtractor.extractTag(FAIL_KEY, notify);
        broadcastAction = TagExtractor.extractTag("BroadcastAction", notify);
        broadcastPkg = TagExtractor.extractTag("BroadcastPkg", notify);
        broadcastExt = TagExtractor.extractTag("BroadcastExt", notify);
    }
}
