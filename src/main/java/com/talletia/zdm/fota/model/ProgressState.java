/*
 * Static holder for the left and right ear progress values, shared across the process. Each getter
 * returns the last value set, or 0 if none has been set.
 */
package com.talletia.zdm.fota.model;

public class ProgressState {
    private static int leftProgress;
    private static int rightProgress;

    public static int getLeftProgress() {
        return leftProgress;
    }

    public static void setLeftProgress(int leftProgress) {
        ProgressState.leftProgress = leftProgress;
    }

    public static int getRightProgress() {
        return rightProgress;
    }

    public static void setRightProgress(int rightProgress) {
        ProgressState.rightProgress = rightProgress;
    }
}
