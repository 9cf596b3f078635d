package com.talletia.zdm.syncml.model;

/**
 * &lt;Alert&gt;: the alert code is its Data; a Generic Alert (1226) may carry a Correlator.
 */
public class Alert extends Command {
    private final int alertCode;
    private String correlator;

    public Alert(MessageId cmdId, boolean noResp, Cred cred, int alertCode, CommandItem[] items) {
        super(cmdId, noResp, cred, null, items);
        this.alertCode = alertCode;
    }

    @Override
    public String getName() {
        return "Alert";
    }

    public int getAlertCode() {
        return alertCode;
    }

    public int getData() {
        return alertCode;
    }

    public String getCorrelator() {
        return correlator;
    }

    /** Sets the Correlator. */
    public void setTitle(String correlator) {
        this.correlator = correlator;
    }
}
