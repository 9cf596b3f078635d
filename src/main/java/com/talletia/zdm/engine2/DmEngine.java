package com.talletia.zdm.engine2;

import com.talletia.zdm.c.proxy.ConnectionManager;
import com.talletia.zdm.c.proxy.HttpAgent;
import com.talletia.zdm.callback.CallbackFactory;
import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.core.tree.loader.XmlTreeLoader;
import com.talletia.zdm.mo.MoRegistry;
import com.talletia.zdm.session.AbstractSession;
import com.talletia.zdm.session.SessionCallback;
import com.talletia.zdm.session.SessionContext;
import com.talletia.zdm.session.SessionHolder;
import com.talletia.zdm.tree.operation.DmTreeHandler;
import com.talletia.zdm.util.cache.CacheManager;
import com.talletia.zdm.util.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The DM engine: owns the settings, the account state, the management tree handler, the session
 * holder, the node-handler registry and the connection manager, and runs sessions one at a time
 * on its worker thread. Session types: 0 DM session, 1 download, 2 FUMO (user request),
 * 4 FUMO (download-and-update alert).
 */
public class DmEngine {

    private static DmEngine sInstance;

    private final MoRegistry mObjectManager = new MoRegistry();
    private final ConnectionManager mConnMgr = ConnectionManager.getInstance();
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dm-engine");
        t.setDaemon(true);
        return t;
    });
    private ConfigStore mSettings;
    private CacheManager mState;
    private CallbackFactory mAlertListener;
    private DmCommandSource mConfig;
    private volatile boolean mBusy;
    private volatile boolean mSessionContinuing;
    private volatile String mAlertType;

    public static synchronized DmEngine getInstance() {
        if (sInstance == null) {
            sInstance = new DmEngine();
        }
        return sInstance;
    }

    /** Points the tree loader at the settings' tree file. */
    public void init() {
        if (mSettings != null) {
            XmlTreeLoader.load(mSettings);
        }
        Logger.debug(this, "engine init, tree " + XmlTreeLoader.getInstance().getTreePath());
    }

    public void setSettings(ConfigStore settings) {
        mSettings = settings;
    }

    public ConfigStore getSettings() {
        return mSettings;
    }

    public void setState(CacheManager state) {
        mState = state;
    }

    public CacheManager getState() {
        return mState;
    }

    public void setAlertListener(CallbackFactory listener) {
        mAlertListener = listener;
    }

    public CallbackFactory getAlertListener() {
        return mAlertListener;
    }

    /** Installs the app-side listener of the next sessions. */
    public void setConfig(DmCommandSource listener) {
        mConfig = listener;
    }

    public DmCommandSource getConfig() {
        return mConfig;
    }

    /** Registers the handler class of a node path (MO, Exec target or dynamic leaf). */
    public void sendManagementData(String nodePath, String handlerClassName) {
        mObjectManager.register(nodePath, handlerClassName);
    }

    public MoRegistry getObjectManager() {
        return mObjectManager;
    }

    public ConnectionManager getConnMgr() {
        return mConnMgr;
    }

    public DmTreeHandler getTreeHandler() {
        return DmTreeHandler.getInstance();
    }

    public SessionHolder getSessionHolder() {
        return SessionHolder.getInstance(getTreeHandler());
    }

    /** The user's answer to the question the current session waits on. */
    public void continueSession(boolean accept) {
        getSessionHolder().setContinueSession(accept);
    }

    /**
     * false pauses the current session (its download stops and keeps its file and offsets), true
     * lets it go on (setEngineEnabled's meaning). pauseCurrentSession is the session's cancel.
     */
    public void suspendSession(boolean isContinue) {
        if (!isContinue) {
            getSessionHolder().setSessionState(false);
        } else {
            getSessionHolder().resumeCurrentSession();
        }
    }

    public void resumeSession() {
        getSessionHolder().resumeCurrentSession();
    }

    public void stopSession() {
        getSessionHolder().pauseCurrentSession();
    }

    /** Report flag: whether the FUMO result is reported to the server. */
    public void setSessionStatus(boolean report) {
        if (mSettings != null) {
            mSettings.setBoolean("report", report);
        }
    }

    public void setSessionContinuing(boolean continuing) {
        mSessionContinuing = continuing;
    }

    public boolean isBusy() {
        return mBusy || mSessionContinuing;
    }

    public String getAlertType() {
        return mAlertType;
    }

    /** An agent for the DM server of the settings (server_addr). */
    private HttpAgent createServerAgent() {
        HttpAgent agent = mConnMgr.createAgent(mSettings.getString("server_addr", ""), null);
        agent.setNumRetry(mSettings.getInt("retry_times", 3));
        agent.setDelay(mSettings.getInt("retry_millionseconds", 300000));
        return agent;
    }

    /** Runs a session of the given type on the worker thread. */
    public Future<?> startSession(final int type, final String alertType) {
        return mWorker.submit(() -> {
            mBusy = true;
            mLastError = 0;
            mAlertType = alertType;
            try {
                if (alertType != null && mSettings != null) {
                    mSettings.setString("fumo_alert_type", alertType);
                }
                if (type == 4 && mSettings != null) {
                    // the app finishes with a result code: the FUMO session runs its report phase
                    mSettings.setInt("fumo_phase", 5);
                }
                HttpAgent agent = createServerAgent();
                mConnMgr.setActiveAgent(agent);
                if (type == 0) {
                    // a plain DM session: the engine listens to it and loads the account itself
                    SessionContext context = getSessionHolder().getContext();
                    context.setSessionListener(new EngineSessionCallback());
                    context.setContinueFlag(false);
                    context.resetSession();
                }
                AbstractSession session = getSessionHolder().getOrCreateSession(type, mConfig, agent, mSettings);
                if (session == null) {
                    Logger.error(this, "no session of type " + type);
                    return;
                }
                session.run3();
            } catch (RuntimeException e) {
                Logger.errorWithThrowable(this, "session " + type + " failed", e);
            } finally {
                getSessionHolder().destroyAllSessions();
                mBusy = false;
            }
        });
    }

    /** A client-initiated DM session (package 1 with Alert 1201). */
    public Future<?> triggerDmSession() {
        return startSession(0, null);
    }

    public Future<?> triggerFumoSession2(String alertType) {
        return startSession(2, alertType);
    }

    public Future<?> triggerAlertSession(String alertType, Object data) {
        return startSession(4, alertType);
    }

    public Future<?> triggerDownloadSession(String alertType, Object data) {
        return startSession(1, alertType);
    }

    /** Listener of the engine's own DM sessions: logs them and keeps the last error code. */
    private class EngineSessionCallback implements SessionCallback {

        @Override
        public void onSessionStart() {
            Logger.debug(DmEngine.this, "dm session start");
        }

        @Override
        public boolean onCredentials(String user, String password) {
            return true;
        }

        @Override
        public void onStatusChanged(int status) {
        }

        @Override
        public void onProgress(long progress) {
        }

        @Override
        public void onErrorCode(int errorCode) {
            mLastError = errorCode;
            Logger.error(DmEngine.this, "dm session error " + errorCode);
        }

        @Override
        public void onDataSize(long size) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onSessionEnd() {
            Logger.debug(DmEngine.this, "dm session end");
        }

        @Override
        public void onProgressUpdate(long progress, long total) {
        }
    }

    private volatile int mLastError;

    /** Error code of the engine's last DM session (0 = none). */
    public int getLastError() {
        return mLastError;
    }
}
