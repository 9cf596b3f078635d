/*
 * Turns the FUMO engine's session events into persisted state and calls on the protocol-side
 * UpdateManager. Download sizes go to ConfigStore for FotaNotificationController to read, and the
 * downloading, installing and report flags go to the FotaSessionManager singleton. While a report
 * is pending, a new package or a cancel is not passed on; instead a one-shot timer stops the
 * engine or rejects the install 900 ms later. The cancelled and reporting fields carry state from
 * onDmSessionAbort and onDescriptionRequested into onFumoSessionCompleted, which picks the
 * follow-up action and then clears them.
 */
package com.talletia.zdm.fota.session;

import android.content.Context;

import com.talletia.zdm.application.service.ZdmServiceCaller;
import com.talletia.zdm.f.fumo.FumoController;
import com.talletia.zdm.update.MandatoryStatus;
import com.talletia.zdm.update.UpdateController;
import com.talletia.zdm.g.update.UpdateManager;
import com.talletia.zdm.download.description.DdDescriptionParser;
import com.talletia.zdm.fota.update.store.ConfigStore;
import com.talletia.zdm.util.DeviceInfoUtil;
import com.talletia.zdm.util.LogUtil;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;

import java.util.Timer;
import java.util.TimerTask;

public class FotaSessionListener implements FumoController {
	/**
	 * Error-code text returned when the engine asks for a report description. It is set from
	 * onError, onReportAbort and FotaSessionManager.
	 */
	private String description;

	private boolean cancelled = false;
	private boolean reporting = false;

	private Context context;

	public FotaSessionListener(Context context) {
		super();
		this.context = context;
	}

	private void scheduleCancelDownload() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Cancelling the timer from its own task ends the timer thread once this single
				// run is done.
				timer.cancel();
				LogUtil.logDebug("cancelDownload, postDelay start");
				FotaSessionManager sessionManager = FotaSessionManager
						.getInstance(context);
				// The report is enabled before stopping, and stopEngine stores 401 as the
				// description for that report.
				sessionManager.setReportEnabled(true);
				sessionManager.stopEngine();
			}
		}, 900);
	}

	private void scheduleCancelInstall() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				LogUtil.logDebug("cancelInstall, postDelay start");
				FotaSessionManager sessionManager = FotaSessionManager
						.getInstance(context);
				sessionManager.setReportEnabled(true);
				sessionManager.rejectInstall();
			}
		}, 900);
	}

	private void markRestartDlSession() {
		ConfigStore.getInstance(context).setBoolean("need_to_restart_dlsession", true);
	}

	private void markReportPending() {
		FotaSessionManager.getInstance(context).setReportEnabled(true);
	}

	@Override
	public void onTotalSize(long size) {
		ConfigStore.getInstance(context).setLong("total_size", size);
		FotaSessionManager.getInstance(context).setDownloading(true);
		((UpdateManager) UpdateController.getProtocolController()).notifyProgress();
	}

	@Override
	public void onProgress(long currentSize, long totalSize) {
		FotaSessionManager.getInstance(context).setDownloading(true);
		ConfigStore.getInstance(context).setLong("download_size", currentSize);
		ConfigStore.getInstance(context).setLong("total_size", totalSize);
		((UpdateManager) UpdateController.getProtocolController()).notifyProgress();
	}

	@Override
	public void onError(int errCode) {
		// 409 is reported as 401
		if (errCode == 409) {
			errCode = 401;
		}
		// Stored before the branches, so every path, including the generic error, leaves this code
		// for the next report.
		setDescription(Integer.toString(errCode));

		// 503 marks the download session for restart and tells UpdateManager error 11 without
		// enabling the report. 501 pauses the download. Any other code enables the report and
		// raises a download error.
		if (errCode == 503) {
			markRestartDlSession();
			FotaSessionManager.getInstance(context).setInstalling(true);
			((UpdateManager) UpdateController.getProtocolController()).notifyError(11);
		} else if (errCode == 501) {
			markReportPending();
			((UpdateManager) UpdateController.getProtocolController()).notifyPauseDownload();
		} else {
			markReportPending();
			((UpdateManager) UpdateController.getProtocolController()).notifyDownloadError();
		}
		// Runs after every branch, so no error leaves the session marked as downloading.
		FotaSessionManager.getInstance(context).setDownloading(false);
	}

	@Override
	public boolean onConfirmDownload(String size, String description) {
		LogUtil.logDebug("onConfirmDownload ddsize: " + size
				+ ", dddescription: " + description);
		// size must be a decimal number; otherwise Long.parseLong throws NumberFormatException
		// before the description is stored or parsed.
		ConfigStore.getInstance(context).setLong("total_size", Long.parseLong(size));
		ConfigStore.getInstance(context).setString("dd_description", description);
		// parse the package description
		DdDescriptionParser.getInstance(context).parse(description);

		if (FotaSessionManager.getInstance(context).isReportPending()) {
			scheduleCancelDownload();
		} else {
			((UpdateManager) UpdateController.getProtocolController()).notifyNewPackage();
		}
		return false;
	}

	@Override
	public boolean isAbortAllowed() {
		return false;
	}

	@Override
	public void onInstallStart() {
		ConfigStore.getInstance(context).setBoolean("start_install", true);
		// Reverses the setDelayInstall(true) made in onDownloadFinished before the install starts.
		FotaSessionManager.getInstance(context).setDelayInstall(false);
		((UpdateManager) UpdateController.getProtocolController()).startInstall();
	}

	@Override
	public void onNoUpdatePackage() {
		LogUtil.logDebug("onNotifyNoUpdatePackage");
		((UpdateManager) UpdateController.getProtocolController()).resumeSearch();
	}

	@Override
	public void onDmSessionStarted() {
		LogUtil.logDebug("onNotifyDmSessionStarted");
		// The mandatory flag is reset at the start of each DM session, so a value written through
		// ./FOTA/Mandatory in an earlier session does not carry over.
		MandatoryStatus.resetMandatory(context);
	}

	@Override
	public void onEnabledChanged(boolean enabled) {
	}

	@Override
	public void onDownloadFinished() {
		FotaSessionManager.getInstance(context).setDownloading(false);
		FotaSessionManager.getInstance(context).setDelayInstall(true);
		((UpdateManager) UpdateController.getProtocolController()).notifyDownloadComplete();

	}

	@Override
	public void onIdle() {
	}

	@Override
	public void onSizeNotified(long size) {
	}

	@Override
	public void onCancel() {
		FotaSessionManager.getInstance(context).setDownloading(false);
		if (FotaSessionManager.getInstance(context).isReportPending()) {
			// With a report pending, the cancel turns into a rejected install 900 ms later;
			// otherwise it is passed on as download complete.
			scheduleCancelInstall();
		} else {
			((UpdateManager) UpdateController.getProtocolController()).notifyDownloadComplete();
		}
	}

	@Override
	public void onDmSessionAbort() {
		LogUtil.logDebug("notifyDmSessionAbort");
		((UpdateManager) UpdateController.getProtocolController()).notifyRetryLater();
		// Makes the next onFumoSessionCompleted skip both resumeSearch and the UI service start,
		// when neither finishing nor a pending report applies.
		cancelled = true;
	}

	@Override
	public void onReportAbort(int errCode) {
		LogUtil.logDebug("notifyReportSessionAbort errorCode: " + errCode);

		markReportPending();
		setDescription(Integer.toString(errCode));

		// Resetting fumo_phase to 0 makes FotaSessionManager.isFumoSession, and with it
		// isDdDownloaded, return false afterwards.
		if (DeviceInfoUtil.isPreUpdatingDeviceIdChanged(context)) {
			ConfigStore.getInstance(context).setInt("fumo_phase", 0);
		}
	}

	@Override
	public void onFumoSessionCompleted() {
		// Branches are checked in order: finishing first, then a pending report, then the normal
		// end. In the finishing case a stored fotaStatus of 6 skips resumeSearch.
		if (FotaSessionManager.getInstance(context).isFinishing()) {
			int nativeIsReporting = StorageUtil.getInt(context,
					OtaConstants.getFotaStatusKey(),
					0);
			LogUtil.logDebug("onNotifyFumoSessionCOmpleted isReporting fotaStatus= "
					+ nativeIsReporting);
			if (nativeIsReporting != 6) {
				((UpdateManager) UpdateController.getProtocolController()).resumeSearch();
			}
		} else if (FotaSessionManager.getInstance(context).isReportPending()) {
			((UpdateManager) UpdateController.getProtocolController()).onSearchEnd();
		} else {
			if (!cancelled) {
				LogUtil.logDebug("onNotifyFumoSessionCOmpleted");
				// reporting is true only if the engine asked for a description during this
				// session; in that case the UI FUMO session service starts instead of a new
				// search.
				if (reporting) {
					LogUtil.logDebug("isReporting: " + reporting);
					ZdmServiceCaller.getInstance(context).startServcieforUiFumoSession();
				} else {
					((UpdateManager) UpdateController.getProtocolController()).resumeSearch();
				}
			}
		}
		// The four flags are cleared on every completion, so the next session starts with them all
		// false.
		cancelled = false;
		FotaSessionManager.getInstance(context).setFinishing(false);
		FotaSessionManager.getInstance(context).setReportPending(false);
		reporting = false;
	}

	@Override
	public void onNotifyFinish() {
	}

	@Override
	public void onNotifyIdle() {
	}

	@Override
	public void onNotifyHold() {
	}

	@Override
	public String onDescriptionRequested() {
		// Records that a report is being sent, which onFumoSessionCompleted reads. The returned
		// text is null if no code was set yet.
		reporting = true;
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
