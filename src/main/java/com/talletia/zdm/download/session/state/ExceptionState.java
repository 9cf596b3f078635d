/*
 * Turns a recorded failure into a listener error and hands the session to termState, so the
 * destroy phase runs TermState's cleanup and install notification.
 */
package com.talletia.zdm.download.session.state;

import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.download.dd.DownloadMedia;
import com.talletia.zdm.download.task.DownloadManager;
import com.talletia.zdm.c.proxy.ProxyTransport;
import com.talletia.zdm.session.SessionCallback;
import com.talletia.zdm.util.cache.CacheStore;
import com.talletia.zdm.util.log.Logger;

/**
 * Entered after a setup, description or download failure. Only handleException acts; the other
 * calls are no-ops.
 */
public class ExceptionState implements DownloadState
{
	private DownloadSession session;

	ExceptionState(DownloadSession dlSession)
	{
		this.session = dlSession;
	}

	@Override
	public DownloadMedia performDownloadDescriptionPhase2(String paramString,
			SessionCallback paramISessionCallback, CacheStore paramTransport1)
	{
		return null;
	}

	@Override
	public void handleException(int paramInt, SessionCallback listener)
	{
		// This is the code the failing state recorded: the transport's response code from
		// IdleState, 901 or HttpConnection.OK from the description phase, or the task's 110, 120
		// or 901 from MetaState.
		Logger.error(this, "ExceptionState handleException() responseCode="
				+ paramInt);
		listener.onErrorCode(paramInt);
		this.session.setState(this.session.termState);
		// 903 is "Loss of Service". It replaces any earlier result code, such as 901 or 906,
		// before the notification is sent.
		this.session.setResultCode(903);
	}

	@Override
	public void performDestroyPhase2(
			DownloadManager paramDownloadManager,
			SessionCallback paramISessionCallback){

	}

	@Override
	public void performDownloadMetaPhase(
			DownloadManager paramDownloadManager,
			SessionCallback paramISessionCallback,
			ConfigStore paramConfigReader, long paramLong,
			CacheStore paramTransport1)
	{
	}

	@Override
	public String performSetupPhase(ProxyTransport paramTransportAgent)
	{
		return null;
	}
}
