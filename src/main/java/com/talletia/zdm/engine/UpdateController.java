/*
 * Abstract base that drives a DmEngine for firmware update sessions. The constructor configures
 * the engine with settings, state and alert listener and then initializes it, and later methods
 * turn user actions into engine calls: triggering sessions with firmware-update URIs, continuing,
 * stopping, suspending or resuming them, and setting delay-install and reporting. Each trigger
 * method first hands the engine the status listener through setConfig, so setStatusListener should
 * come first, and requestUserUpdate needs setProgress called beforehand.
 */
package com.talletia.zdm.engine;

import com.talletia.zdm.callback.CallbackFactory;
import com.talletia.zdm.engine2.DmCommandSource;
import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.util.cache.CacheManager;
import com.talletia.zdm.util.log.Logger;

public abstract class UpdateController {

    protected DmEngine engine;

    private DownloadProgress progress;
    private DmCommandSource statusListener;

    protected UpdateController(ConfigStore settings, CacheManager state, CallbackFactory callbacks) {
        initEngine(settings, state, callbacks);
    }

    private void notifyProgress() {
        progress.refresh();
    }

    public DownloadProgress getProgress() {
        return progress;
    }

    /**
     * Only the first call on an instance configures the engine; later calls return it unchanged
     * and ignore their arguments.
     */
    public DmEngine initEngine(ConfigStore settings, CacheManager state, CallbackFactory callbacks) {
        if (engine == null) {
            engine = DmEngine.getInstance();
            Logger.error(this,"the engine is: " + DmEngine.getInstance());
            engine.setSettings(settings);
            engine.setState(state);
            engine.setAlertListener(callbacks);
            engine.init();
        }
        return engine;
    }

    public void setProgress(DownloadProgress progress) {
        this.progress = progress;
    }

    public void setStatusListener(DmCommandSource statusListener) {
        this.statusListener = statusListener;
    }

    public void setEngineOption(String key, String value) {
        engine.sendManagementData(key, value);
    }

    /**
     * The flag is passed unchanged to suspendSession.
     */
    public void setEngineEnabled(boolean isContinue) {
        engine.suspendSession(isContinue);
    }

    public void startEngine() {
        engine.continueSession(true);
    }
    /**
     * Saves the flag, then logs the value read back with a default of true to confirm the write.
     */
    public void setDelayInstall(boolean enable){
        engine.getSettings().setBoolean("delay_install", enable);
        Logger.debug(this, " delayIntall is " + engine.getSettings().getBoolean2("delay_install", true) + "  after save to " + enable);
    }

    public void stopEngine() {
        engine.continueSession(false);
    }

    public void setReportEnabled(boolean enable) {
        Logger.debug(this, enable ? "need to report" : "not need to report");
        engine.setSessionStatus(enable);
    }

    public void resumeSession() {
        engine.resumeSession();
    }

    public void stopSession() {
        engine.stopSession();
    }

    public void acceptInstall() {
        Logger.info(this, "accept install");
        engine.continueSession(true);
    }

    /**
     * The session is stopped first and then told not to continue.
     */
    public void rejectInstall() {
        Logger.info(this, "reject install");
        engine.stopSession();
        engine.continueSession(false);
    }

    /**
     * Progress is refreshed before the user request is triggered.
     */
    public void requestUserUpdate() {
        notifyProgress();
        sendUserRequest();
    }

    public void sendUserRequest() {
        engine.setConfig(statusListener);
        engine.triggerFumoSession2("org.openmobilealliance.dm.firmwareupdate.userrequest");
    }

    public void requestDownloadAndUpdate() {
        engine.setConfig(statusListener);
        engine.triggerAlertSession("org.openmobilealliance.dm.firmwareupdate.downloadandupdate", null);
    }

    /**
     * Uses the same user-request URI as sendUserRequest, but through triggerDownloadSession with a
     * null second argument.
     */
    public void sendUserRequestAsync() {
        engine.setConfig(statusListener);
        engine.triggerDownloadSession("org.openmobilealliance.dm.firmwareupdate.userrequest", null );
    }

    public boolean isEngineBusy() {
        Logger.debug(this, "engine is busy ? " + engine.isBusy());
        return engine.isBusy();
    }

}
