/*
 * Process-wide static settings for which earbuds to update and which ear goes first. Both start at
 * 0, which matches UPDATE_BOTH and UPDATE_RIGHT_FIRST.
 */
package com.talletia.zdm.module.livebuds;

public class HeadsetStatus {
    private static int updateFirst;
    private static int updateMode;

    /**
     * The two constant groups reuse the values 0 and 1, so a stored int means something only
     * together with the setter that stored it.
     */
    public static final int UPDATE_BOTH = 0;
    public static final int UPDATE_RIGHT_ONLY = 1;
    public static final int UPDATE_LEFT_ONLY = 2;

    public static final int UPDATE_RIGHT_FIRST = 0;
    public static final int UPDATE_LEFT_FIRST = 1;

    public static void setUpdateFirst(int updateFirst) {
        HeadsetStatus.updateFirst = updateFirst;
    }

    public static void setUpdateMode(int updateMode) {
        HeadsetStatus.updateMode = updateMode;
    }

    public static int getUpdateFirst() {
        return updateFirst;
    }

    public static int getUpdateMode() {
        return updateMode;
    }
}
