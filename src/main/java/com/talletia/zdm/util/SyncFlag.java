package com.talletia.zdm.util;

public class SyncFlag {
    /**
     * The flag starts true. lockAndWait sets it true again anyway.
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
