/*
 * Parses the descriptor text fetched by IdleState, checks that it has a size and object URI, and
 * asks the cache store whether that many bytes fit. It then asks the listener to approve the
 * download and moves the session to metaState or termState. A failure deletes the download file
 * and moves to exceptionState with a response code.
 */
package com.talletia.zdm.download.session.state;

import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.download.dd.DownloadMedia;
import com.talletia.zdm.download.task.DownloadManager;
import com.talletia.zdm.c.proxy.HttpConnection;
import com.talletia.zdm.c.proxy.ProxyTransport;
import com.talletia.zdm.session.SessionCallback;
import com.talletia.zdm.util.Assert;
import com.talletia.zdm.util.cache.CacheStore;
import com.talletia.zdm.util.log.Logger;

import org.xmlpull.v1.XmlPullParserException;

public class DescriptionDownloadState implements DownloadState

{

	private DownloadSession session;
	private DownloadMedia media;
	/**
	 * Lets both failure paths share one call that deletes the session's download file.
	 */
	private Cleaner cleaner = new Cleaner();
	
	DescriptionDownloadState(DownloadSession session)
	{
		this.session = session;
	}

	private void validateMedia()
	{
		Assert.assertNotNull(media, "parser Filed,media = null");
		Assert.assertNotNull(media.getSize(), "parser Media Field Failed,size = null");
		Assert.assertNotNull(media.getObjectUri(),"parser Media Field Failed,objURI = null");
	}

	private boolean checkCapacity(CacheStore transport,String type)
	{
		
		// The size is a decimal string from the descriptor. A non-numeric value throws
		// NumberFormatException, which reaches the generic catch below. The listener hears the
		// size before capacity is checked.
		long needDownloadSize = Long.parseLong(media.getSize());
		session.notifyDownloadProgress(needDownloadSize);
	
		return transport.hasSpace(needDownloadSize,type);
	}
	
	@Override
	public DownloadMedia performDownloadDescriptionPhase2(String responseData, SessionCallback sessionListener,
			CacheStore transport) {
		Logger.debug(this, "DDState performDownloadDescriptionPhase()");
		
		// Given to setResponseCode on failure; only the capacity path changes it from
		// HttpConnection.OK.
		int result = HttpConnection.OK;

		try
		{
		   media = DownloadMedia.parse(1, responseData);
		
			validateMedia();
			if (!checkCapacity(transport,media.getDescription()))
			{
				// Example: a store without room sets result and the result code to 901, and the
				// throw reaches the generic catch, so the response code also becomes 901.
				result = 901;
				session.setResultCode(901);
				throw new IllegalStateException("performCapacityCheck is false!");
			}

			// callback for credentials
			if (!sessionListener.onCredentials(media.getSize(),media.getDescription()))
			{
				Logger.error(this, "moveTo DL_SESSION_STATE_TERM");
				// A refusal ends the run without a task while previousState is this state, so
				// DownloadSession's destroy phase deletes the update package.
				session.setState(session.termState);
			}
			else
			{
				Logger.error(this, "moveTo DL_SESSION_META");
				session.setState(session.metaState);
			}
		}
		catch (XmlPullParserException e)
		{
			Logger.error(this,
					"ERROR strange? XmlPullParserException catched,but why?? Must Notice me");
			e.printStackTrace();
			// 906 is "Invalid descriptor" in the session's message table.
			session.setResultCode(906);
			cleaner.cleanup();
			session.setResponseCode(result);
			session.setState(session.exceptionState);
		}
		catch (Exception e)
		{
			Logger.error(this, "ERROR strange? Exception catched,but why?? Must Notice me");
			Logger.error(this, e.toString());
			e.printStackTrace();
			cleaner.cleanup();
			session.setResponseCode(result);
			session.setState(session.exceptionState);
		}
		// Returned on failure too, so the caller may get a partly checked media or null.
		return media;
		
	}

	public static class Cleaner
	{
		public void cleanup()
		{
			DownloadSession.deleteDownloadFile();
		}
	}	
	
	
	@Override
	public String performSetupPhase(ProxyTransport transportAgent)
	{
		// Only the description phase is valid here; any other phase call means the session's phase
		// order was broken.
		throw new RuntimeException(
				"bad state! DDState should not call performSetupPhase ");
	}

	@Override
	public void handleException(int responseCode,
			SessionCallback sessionListener)
	{
		throw new RuntimeException(
				"bad state! DDState should not call handleException ");
	}

	@Override
	public void performDestroyPhase2(DownloadManager downloadManager,
			SessionCallback sessionListener)
	{
		throw new RuntimeException(
				"bad state! DDState should not call performDestroyPhase ");
	}

	@Override
	public void performDownloadMetaPhase(
			DownloadManager downloadManager,
			SessionCallback sessionListener,
			ConfigStore config,
			long totalSize, CacheStore transport)
	{
		throw new RuntimeException(
				"bad state! DDState should not call performDownloadMetaPhase ");
	}

	
}
