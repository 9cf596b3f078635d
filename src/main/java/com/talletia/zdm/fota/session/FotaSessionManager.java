/*
 * Wraps the engine's UpdateController as a process-wide singleton and adds the FUMO session state
 * that the listener and the UI logic share. getInstance builds the manager with ConfigStore, an
 * AccountComponentFactory and a FotaListenerFactory, then attaches a FotaNotificationController
 * and a FotaSessionListener. The downloading, finishing, installing and report flags live in
 * memory, while the delay-install and session state are read from ConfigStore on each query.
 */
package com.talletia.zdm.fota.session;

import android.content.Context;

import com.talletia.zdm.engine.DownloadProgress;
import com.talletia.zdm.engine.UpdateController;
import com.talletia.zdm.account.provider.AccountComponentFactory;
import com.talletia.zdm.fota.update.store.ConfigStore;
import com.talletia.zdm.util.LogUtil;

/**
 * FotaSessionManager extends UpdateController.<br>
 * It mainly used to handle the FUMO session.<br>
 */
public class FotaSessionManager extends UpdateController {
	private static FotaSessionManager instance;
	private FotaSessionListener listener;

	boolean downloading;
	boolean finishing; // set by finishSession()
	boolean installing;
	boolean reportPending;

	boolean paused;

	Context context;

	private FotaSessionManager(Context context, ConfigStore configStore,
			AccountComponentFactory accountComponentFactory,
			FotaListenerFactory fotaListenerFactory) {
		super(configStore, accountComponentFactory, fotaListenerFactory);
		this.context = context;

	}

	/**
	 * Synchronized so that concurrent first calls still create one instance. The first caller's
	 * context is kept, and contexts passed later are ignored.
	 */
	public synchronized static FotaSessionManager getInstance(Context context) {
		if (null == instance) {
			ConfigStore configStore = ConfigStore.getInstance(context);
			AccountComponentFactory accountComponentFactory = new AccountComponentFactory(context);
			FotaListenerFactory fotaListenerFactory = new FotaListenerFactory();
			instance = new FotaSessionManager(context, configStore,
					accountComponentFactory, fotaListenerFactory);
			// instance is assigned before the progress controller is built because the
			// FotaNotificationController constructor calls getInstance; the re-entrant lock and
			// the non-null field make that call return this object.
			instance.setProgress(new FotaNotificationController(context));
			instance.listener = new FotaSessionListener(context);
			// The listener is kept in a field so that stopEngine and setCancelled can set its
			// description.
			instance.setStatusListener(instance.listener);
		}
		return instance;
	}

	@Override
	public void stopEngine() {
		// The description is set before the engine stops, so the resulting report carries 401.
		listener.setDescription("401");
		super.stopEngine();
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public void setInstalling(boolean installing) {
		this.installing = installing;
	}

	public void setFinishing(boolean finishing) {
		this.finishing = finishing;
	}

	public void setReportPending(boolean reportPending) {
		this.reportPending = reportPending;
	}

	public boolean isDelayInstall() {
		return ConfigStore.getInstance(context).getBoolean2("delay_install", false);
	}

	public boolean isDownloading() {
		return downloading;
	}

	public boolean isInstalling() {
		return installing;
	}

	public boolean isDdDownloaded() {
		boolean dlIsDDDownloaded;
		int state;

		state = ConfigStore.getInstance(context).getInt("dl_session_state", 0);
		// Only states 1 and 2 count. For example, state 2 with fumo_phase 2 gives true, while
		// state 3 or a missing key (0) gives false.
		dlIsDDDownloaded = state <= 2
				&& state >= 1;
		LogUtil.logDebug("dlIsDDDownloaded = " + dlIsDDDownloaded);
		return dlIsDDDownloaded && isFumoSession();
	}

	public boolean isFumoSession() {

		LogUtil.logDebug("if it is a DlSession ");

		int nativeIsDlSession = ConfigStore.getInstance(context).getInt("fumo_phase",
				0);

		LogUtil.logDebug("state = " + nativeIsDlSession);

		// Only fumo_phase 2 counts; onReportAbort can reset the stored value to 0.
		return (2 == nativeIsDlSession);
	}

	public boolean isPaused() {
		return paused;
	}

	public FotaSessionListener getListener() {
		return listener;
	}

	public void finishSession() {
		// Set before the request so that FotaSessionListener.onFumoSessionCompleted takes its
		// finishing branch; that method clears the flag again.
		finishing = true;
		super.requestDownloadAndUpdate();
	}

	public boolean isFinishing() {
		return finishing;
	}

	public boolean isReportPending() {
		return reportPending;
	}

	// The names UpdateManager uses for the engine calls of engine.UpdateController.

	public boolean isSessionActive() {
		return isEngineBusy();
	}

	/**
	 * True while a downloaded package waits for install (delay-install pending).
	 */
	public boolean notifyProgress() {
		return isDelayInstall();
	}

	/**
	 * A cancel is reported: the listener holds its code, 401 (user cancelled) as stopEngine sets it,
	 * for the report the cancelled session sends.
	 */
	public void setCancelled(boolean cancelled) {
		listener.setDescription("401");
		setReportEnabled(cancelled);
	}

	public void abortPendingUpdate() {
		rejectInstall();
	}

	public void processNewPackage() {
		acceptInstall();
	}

	public void setDownloadEnabled(boolean enabled) {
		setEngineEnabled(enabled);
	}

	/**
	 * Stops the download session.
	 */
	public void stopDownload() {
		stopSession();
	}

	/**
	 * Resumes the paused download session.
	 */
	public void runDownloadSession() {
		resumeSession();
	}

	public void startDownload() {
		startEngine();
	}

	public void abortDdSession() {
		stopEngine();
	}

	public void restartFumoSession() {
		sendUserRequestAsync();
	}

	public void startSearchSession() {
		requestUserUpdate();
	}

	public DownloadProgress getDownloadInfo() {
		return getProgress();
	}
}
