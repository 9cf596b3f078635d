/*
 * Ends a run: the destroy phase sends the install notification on its own thread, finishes a
 * cancelled or completed task, and returns the session to idleState so it can run again. All other
 * phase calls do nothing.
 */
package com.talletia.zdm.download.session.state;

import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.download.dd.DownloadMedia;
import com.talletia.zdm.download.task.DownloadManager;
import com.talletia.zdm.c.proxy.ProxyTransport;
import com.talletia.zdm.session.SessionCallback;
import com.talletia.zdm.util.cache.CacheStore;
import com.talletia.zdm.util.log.Logger;

public class TermState implements DownloadState
{

	private DownloadSession session;

	TermState(DownloadSession dlSession)
	{
		this.session = dlSession;
	}

	@Override
	public DownloadMedia performDownloadDescriptionPhase2(String paramString,
			SessionCallback paramISessionCallback, CacheStore paramTransport)
	{
		return null;
	}

	@Override
	public void handleException(int paramInt, SessionCallback paramISessionCallback)
	{
		
	}

	@Override
	public void performDestroyPhase2(DownloadManager task,
			SessionCallback sessionListener)
	{
		Logger.debug(this, "TermState performDestroyPhase()");
		// The new thread reads the result code while this method goes on.
		session.startInstallThread();
		if (task != null)
		{
			// Cancellation is checked first, so a cancelled task never triggers onSessionEnd. The
			// task is null when the run ended before downloading.
			if (task.isUserCancelled())
			{
				task.handleUserCancel();
			}
			else if (task.isComplete())
			{
				Logger.debug(this,"UT:sessionListener.notifyDlSessionCompleted() ");
				sessionListener.onSessionEnd();
			}
		}
		// Back to idle, so the next runSession starts with setup.
		session.setState(session.idleState);
	}

	@Override
	public void performDownloadMetaPhase(DownloadManager paramDownloadManager,SessionCallback paramISessionCallback,
			ConfigStore paramConfigReader, long paramLong,CacheStore paramTransport1)
	{
	}

	@Override
	public String performSetupPhase(ProxyTransport paramTransportAgent)
	{
		return "";
	}
}
