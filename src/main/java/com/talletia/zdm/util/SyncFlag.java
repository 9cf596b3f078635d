package com.talletia.zdm.util;

public class SyncFlag {
    /**
     * The flag starts true, so the first lockAndWait blocks until a release.
     */
    private boolean flag = true;

    /**
     * Protected, so LockUtil in this package can change the flag while holding its monitor.
     */
    protected void setFlag(boolean bFlag) {
        flag = bFlag;
    }

    protected boolean getFlag() {
        return flag;
    }
}
