/*
 * Reads pause and cancel permissions from case-sensitive substrings. "cannotPause" does not
 * contain "canPause", so its else branch is reachable. Absent words keep the defaults: no pause,
 * cancel allowed.
 */
package com.talletia.zdm.download.config;

public class PauseCancelConfig {
    private boolean canPause = false;
    private boolean canCancel = true;

    public PauseCancelConfig(){
    }

    public PauseCancelConfig(String config){
        if (config.contains("canPause")) {
            canPause = true;
        }else if (config.contains("cannotPause")) {
            canPause = false;
        }

        if (config.contains("canCancel")) {
            canCancel = true;
        }else if (config.contains("cannotCancel")) {
            canCancel = false;
        }
    }
}
