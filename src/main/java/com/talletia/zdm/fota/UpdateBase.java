package com.talletia.zdm.fota;

/**
 * Protocol-controller base behind update.UpdateController. The facade's calls are mapped onto
 * the hooks UpdateManager implements: a percent code triggers an update step, a retry count is a
 * status code to report, and the progress is the controller's current state.
 */
public abstract class UpdateBase {

    public void restoreState() {
        resumeStatus();
    }

    /**
     * 0 runs the next step; 200/403 report the install result; 405 is "no network".
     */
    public void setPercent(int percent) {
        triggerUpdate(percent);
    }

    /**
     * Reports a progress code (605, 114, 115, 119, 120) to the status server.
     */
    public void setRetryCount(int count) {
        reportStatus(count);
    }

    public void startUpdate() {
        notifyAbort();
    }

    public void stopUpdate() {
        pauseUpdate();
    }

    public int getProgress() {
        return getCurrentState();
    }

    public void install() {
        setServerRegion();
    }

    public abstract void triggerUpdate(int code);

    public abstract void cancelUpdate();

    public abstract void pauseUpdate();

    public abstract void reportStatus(int status);

    public abstract int getCurrentState();

    public abstract void resumeStatus();

    public abstract void setServerRegion();

    public abstract void notifyAbort();
}
