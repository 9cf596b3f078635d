package com.talletia.zdm.f.fumo;

/**
*   Checks whether a stored FUMO phase is valid
*/
public class FumoPhaseChecker {
    /**
     * Valid phases are 0 to 6 inclusive; -1 and 7 fail.
     */
    public static boolean isValidPhase(int phase) {
        boolean isValid = true;

        if ((phase < 0) ||
                (phase > 6)) {
            isValid = false;
        }

        return isValid;
    }
}
