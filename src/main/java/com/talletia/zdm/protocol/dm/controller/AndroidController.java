/*
 * Holds the single DM controller for this process. The first getInstance call builds it from the
 * app's configuration, storage factory and MMI factory, and wires in a UI/UE MMI controller and a
 * session listener. Its boolean fields are in-memory flags for the current session.
 * AndroidSessionController sets them during a FUMO session and clears them on completion.
 * isDelayInstall, isDDDownloaded and isDlSession read persisted keys from AndroidConfiguration.
 */
package com.talletia.zdm.protocol.dm.controller;

import android.content.Context;

import com.talletia.zdm.controller.Controller;
import com.talletia.zdm.controller.DisplayManagerInterface;
import com.talletia.zdm.protocol.dm.configuration.AndroidConfiguration;
import com.talletia.zdm.protocol.dm.util.storage.AndroidStorageFactory;
import com.talletia.zdm.util.MyLog;

public class AndroidController extends Controller {
    private static AndroidController me = null;
    private AndroidSessionController sessionController;

    Context context;
    boolean isDownloading = false;
    boolean sessionPaused = false;
    boolean needReport = false;
    boolean isReporting = false;
    boolean cancelSession;

    public static synchronized AndroidController getInstance(Context context) {
        if (me == null) {
            // me is assigned before the MMI controller is built because AndroidUIUEMmiController's
            // constructor calls getInstance again. The lock is reentrant and me is already set, so
            // that nested call returns this half-wired instance instead of building a second one.
            me = new AndroidController(context,
                    AndroidConfiguration.getInstance(context),
                    new AndroidStorageFactory(context),
                    new AndroidMmiFactory());
            me.setMmiController(new AndroidUIUEMmiController(context));
            me.sessionController = new AndroidSessionController(context);
            me.regsiterListeners(me.sessionController);
        }
        return me;
    }

    private AndroidController(Context context, AndroidConfiguration configuration,
            AndroidStorageFactory storageFactory, AndroidMmiFactory mmiFactory) {
        super(configuration, storageFactory, mmiFactory);
        this.context = context;
    }

    public boolean isDelayInstall() {
        return AndroidConfiguration.getInstance(context).loadBooleanKey(
                "delay_install", false);
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setIsDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    public boolean isSessionPaused() {
        return sessionPaused;
    }

    public void setSessionPaused(boolean paused) {
        this.sessionPaused = paused;
    }

    public boolean isDDDownloaded() {
        int state = AndroidConfiguration.getInstance(context).loadIntKey(
                "dl_session_state", 0);

        // dl session states 1..2 mean the DD has been downloaded
        boolean dlIsDDDownloded = (state <= 2 && state >= 1);

        MyLog.d("dlIsDDDownloaded = " + dlIsDDDownloded);

        // The DD counts as downloaded only inside a DL session. State 2 with fumo_phase 2 returns
        // true. State 2 with fumo_phase 0 returns false, and so does state 0, which is the default
        // for a missing key.
        return dlIsDDDownloded && isDlSession();
    }

    public boolean isDlSession() {
        MyLog.d("if it is a DlSession ");
        int value = AndroidConfiguration.getInstance(context).loadIntKey(
                "fumo_phase", 0);
        MyLog.d("state = " + value);
        // Only phase 2 counts; a missing key reads as 0 and gives false.
        return 2 == value;
    }

    public boolean needToReport() {
        return needReport;
    }

    public AndroidSessionController getSessionController() {
        return sessionController;
    }

    public void requireReport() {
        // isReporting is set before the superclass retry, so the completion callback in
        // AndroidSessionController takes its reporting branch and then clears the flag.
        isReporting = true;
        super.requireRetryReport();
    }

    public boolean isReporting() {
        return isReporting;
    }

    public void setReporting(boolean isReporting) {
        this.isReporting = isReporting;
    }

    public void setCancelSession(boolean cancelSession) {
        this.cancelSession = cancelSession;
    }

    public boolean isCancelSession() {
        return cancelSession;
    }

    @Override
    public DisplayManagerInterface getDisplayManager() {
        return null;
    }

    @Override
    public void rejectContinueSession() {
        // The code is stored before the superclass rejects, so requireReportCode returns "401"
        // afterwards unless a later setStatusCode replaces it.
        sessionController.setStatusCode("401");

        super.rejectContinueSession();
    }

}
