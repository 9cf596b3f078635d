package com.talletia.zdm.syncml.model;

/**
 * OMA DM alert codes: 1100-1106 are the user-interaction alerts (display, confirm, text input,
 * single choice, multiple choice, progress...).
 */
public final class AlertCodes {
    private AlertCodes() {
    }

    public static boolean isUserAlertCode(int code) {
        return code >= 1100 && code <= 1106;
    }
}
