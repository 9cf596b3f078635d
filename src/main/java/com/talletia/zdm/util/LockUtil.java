package com.talletia.zdm.util;

public class LockUtil {

    /**
     * Blocks until release() clears the flag. Interrupts are swallowed and the wait goes on.
     */
    public static void lockAndWait(SyncFlag flag) {
        synchronized (flag) {
            flag.setFlag(true);
            while (flag.getFlag()) {
                try {
                    flag.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void release(SyncFlag flag) {
        synchronized (flag) {
            flag.setFlag(false);
            // notify wakes only one thread waiting on this flag.
            flag.notify();
        }
    }
}
