/*
 * The state each run starts in. Setup connects through the transport, builds the descriptor text
 * from the reply and moves the session to descriptionState. An HTTP failure instead records the
 * transport's response code and moves to exceptionState. Every other phase call throws, because no
 * descriptor has been fetched yet. TermState returns the session here at the end of a run.
 */
package com.talletia.zdm.download.session.state;

import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.download.dd.DdConnector;
import com.talletia.zdm.download.dd.DdResponser;
import com.talletia.zdm.download.dd.DownloadMedia;
import com.talletia.zdm.download.task.DownloadManager;
import com.talletia.zdm.c.proxy.HttpException;
import com.talletia.zdm.c.proxy.ProxyTransport;
import com.talletia.zdm.session.SessionCallback;
import com.talletia.zdm.util.Assert;
import com.talletia.zdm.util.cache.CacheStore;
import com.talletia.zdm.util.log.Logger;

public class IdleState implements DownloadState 
{
	private DownloadSession session;
	private DdConnector connector;
	/**
	 * Replaced on each setup call and used only within it.
	 */
	private DdResponser responser;

	IdleState(DownloadSession session, DdConnector connector) 
	{
		this.session =  session;
		this.connector =connector;
	}

	private void handleSetupFailure(ProxyTransport paramTransportAgent) 
	{
		// The transport's response code becomes the code that ExceptionState later passes to
		// onErrorCode.
		this.session.setResponseCode(paramTransportAgent.getResponseCode());
		this.session.setState(this.session.exceptionState);
	}

	@Override
	public DownloadMedia performDownloadDescriptionPhase2(String paramString, SessionCallback paramISessionCallback, CacheStore paramTransport) {
		throw new RuntimeException("bad state! IdleState should not call performDownloadDescriptionPhase ");
	}

	@Override
	public String performSetupPhase(ProxyTransport paramTransportAgent) {
		Logger.info(this ,"IdleState performSetupPhase()");
		String response = null;
		try {
			responser = this.connector.connect(paramTransportAgent,
					this.session.getConfig());
			response = this.responser.buildResponse();
			// The description state parses this text, so a null response must not move the session
			// to it.
			Assert.assertNotNull(response,
					"performSetupPhase --> response=NULL");
			Logger.debug(this,
					"recv response data:" + response + "\n");
			this.session.setState(this.session.descriptionState);
		} catch (HttpException localDlException) {
			Logger.errorWithThrowable(this, "transportAgent connection or execute failed!", localDlException);
			handleSetupFailure(paramTransportAgent);
		}
		// Null after an HTTP failure; the session then hands it to ExceptionState, which ignores
		// it.
		return response;
	}

	@Override
	public void handleException(int paramInt,SessionCallback paramISessionCallback) 
	{
		throw new RuntimeException("bad state! IdleState should not call handleException ");
	}

	@Override
	public void performDestroyPhase2(
			DownloadManager paramDownloadManager,
			SessionCallback paramISessionCallback) 
	{
		throw new RuntimeException("bad state! IdleState should not call performDestroyPhase ");
	}

	@Override
	public void performDownloadMetaPhase(
			DownloadManager paramDownloadManager,
			SessionCallback paramISessionCallback,
			ConfigStore paramConfigReader, long paramLong,
			CacheStore paramTransport) 
	{
		throw new RuntimeException("bad state! IdleState should not call performDownloadMetaPhase ");
	}

}
