/*
 * Adapts session events into calls on a FumoController, and reads progress and report data from
 * the FumoSession it was built with. The controller comes from setCallback and every forwarding
 * method dereferences it, so it must be set before the session raises any event. onCredentials,
 * and onSessionEnd for a download-and-update, block on session.waitForUserResponse before
 * returning. onErrorCode is the one event sent to the session rather than the controller.
 */
package com.talletia.zdm.f.fumo;

import com.talletia.zdm.session.SessionCallback;
import com.talletia.zdm.util.log.Logger;

public class FumoSessionListener implements SessionCallback {

	// 仅构造方法设置
	private FumoSession session;

	/**
	 * Null until setCallback runs; an event arriving earlier throws NullPointerException.
	 */
	private FumoController callback;

	public FumoSessionListener(FumoSession session) {
		this.session = session;
	}

	@Override
	public void onSessionStart() {
		Logger.debug(this, "notify dmsession completed");
		callback.onDmSessionCompleted();
	}

	@Override
	public void onStatusChanged(int percent) {
		callback.statusChanged(percent);
	}

	/**
	 * Phase 1 without a pending report aborts and returns early; phase 1 with a report and phase 5
	 * both fall through to the error code; phase 2 forwards value as a status percentage; any
	 * other phase is ignored.
	 */
	public void handlePhase(int phase, int value) {
		Logger.debug("fumoSessionPhase = " + phase);

		// phase 1: fumo session, 2: download, 5: fumo session report
		switch (phase) {
		case 1:
			if (!session.isReport()) {
				Logger.debug(this,
						"onNotifyMoAbort(),enter fumo_session dm exception.");
				callback.abort();
				return;
			}
			Logger.debug(this,
					"onNotifyMoAbort(),enter fumo_session_report exception.");
			break;
		case 2:
			callback.statusChanged(value);
			return;
		case 5:
			Logger.debug(this,
					"onNotifyMoAbort(),enter fumo_session_report exception.");
			Logger.error(this, "FUMO_SESSION_REPORT : error code = "
					+ session.getReportCode());
			break;
		default:
			return;
		}
		// The report code must be a decimal integer string, or Integer.parseInt throws
		// NumberFormatException.
		callback.onErrorCode(Integer.parseInt(session.getReportCode()));
	}

	@Override
	public void onProgress(long bytesReceived) {
		Logger.debug(this, "notifyProgressBarNeeded");
		callback.onProgress(bytesReceived);
	}

	@Override
	public void onProgressUpdate(long bytesReceived, long totaldata) {
		callback.onProgressUpdate(bytesReceived, totaldata);
	}

	public void setCallback(FumoController callback) {
		this.callback = callback;
	}

	public void setDeliveryFlag(boolean deliveryFlag) {
		callback.setDeliveryFlag(deliveryFlag);
	}

	@Override
	public boolean onCredentials(String challenge, String rc) {

		Logger.debug(this, "notifyDownloadMetaAlertNeeded");
		callback.onCredentials(challenge, rc);
		Logger.debug(this, "after onConfirmDownload to waitUserResponse");
		// Blocks the calling thread until the user answers; the 30 percent mark is reported only
		// on acceptance, and the answer is returned to the session.
		boolean responseResult = session.waitForUserResponse();
		if (true == responseResult) {
			FumoSession.reportPercent(30);
		}
		return responseResult;

	}

	@Override
	public void onSessionEnd() {

		// The operation is held as the enum constant's name, so "" + constant (its toString, which
		// is name()) matches, e.g. "FUMO_OPERATION_DOWNLOAD". Only download-and-update waits for
		// the user after reporting 50 percent.
		if (session.getFumoOperation().equals(
				"" + FumoOperation.FUMO_OPERATION_DOWNLOAD_AND_UPDATE)) {
			FumoSession.reportPercent(50);
			callback.onDownloadAndUpdateDone();
			session.waitForUserResponse();
		} else if (session.getFumoOperation().equals(
				"" + FumoOperation.FUMO_OPERATION_DOWNLOAD)) {
			FumoSession.reportPercent(50);
			callback.onDownloadDone();
		} else {
			Logger.info(this,
					"notifyDlSessionCompleted,FumoOperation:"
							+ session.getFumoOperation());
		}

	}

	@Override
	public void onErrorCode(int errorCode) {
		Logger.debug(this, "notifyFumoBroken errorCode:" + errorCode);
		// Routed to the session, which handles the broken state itself.
		session.processFumoBroken(errorCode);
	}

	@Override
	public void onDataSize(long lengValue) {
		callback.onDataSize(lengValue);
	}

	@Override
	public void onCancel() {
		Logger.debug(this, "notifyDelayUpdate()");
		callback.delayUpdate();
	}

	@Override
	public void onComplete() {
		Logger.debug(this, "fumo observer notifyDlSessionPaused()");
		callback.dlSessionPaused();
	}

	@Override
	public void onFinish() {
		callback.finish();
	}

	public void notifyUpdateStarted() {
		callback.updateStarted();
	}

	public void notifyNoUpdatePackage() {
		Logger.debug(this, "notifyNoUpdatePackage Enter");
		callback.noUpdatePackage();
	}

	public void notifyDownloadAborted() {
		callback.downloadAborted();
	}

	public String getSessionInfo() {
		return callback.sessionInfo();
	}

	public void notifyUpdateDone() {
		callback.updateDone();
	}

	public void notifyRebootRequired() {
		callback.rebootRequired();
	}
}
