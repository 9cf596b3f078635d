package com.talletia.zdm.util;

public class LockUtil {

    /**
     * Blocks until release() clears the flag, or returns at once when a release came first; the
     * flag is then set again for the next wait. Interrupts are swallowed and the wait goes on.
     */
    public static void lockAndWait(SyncFlag flag) {
        synchronized (flag) {
            while (flag.getFlag()) {
                try {
                    flag.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            flag.setFlag(true);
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
