/*
 * Runs one pass of the multi-threaded download for the session's task and uses the byte count to
 * tell completion from an early stop. A full download moves to termState. A short one leaves the
 * state unchanged, so DownloadSession's loop either runs again or stops on a block. A socket
 * timeout pauses the session; other I/O errors set a task response code and move to
 * exceptionState.
 */
package com.talletia.zdm.download.session.state;

import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.download.dd.DownloadMedia;
import com.talletia.zdm.download.task.DownloadListener;
import com.talletia.zdm.download.task.DownloadManager;
import com.talletia.zdm.c.proxy.ProxyConfig;
import com.talletia.zdm.c.proxy.ProxyTransport;
import com.talletia.zdm.session.SessionCallback;
import com.talletia.zdm.util.cache.CacheStore;
import com.talletia.zdm.util.log.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class MetaState implements DownloadState
{

	private DownloadSession session;
	MetaState(DownloadSession dlSession)
	{
		this.session = dlSession;
	}

	private int getDlThreadNum(ConfigStore configuration2) 
	{
		// Defaults to 5 download threads.
		return configuration2.getInt("dl_thread_num", 5);
	}
	
	private void handleDownloadError(final DownloadManager task, Exception e) 
	{
		int responseCode;
		
		// Matches on message text, so a null message falls through to the 110 branch.
		if ( (e.getMessage() != null)
			&& ((e.getMessage().contains("No space")) || (e.getMessage().contains("disk I/O error")))) 
		{
				 // Example: an IOException whose message contains "No space" sets 901, the
				 // session's "Insufficient memory" code, and removes the saved file.
				 responseCode =901;
				 task.setResponseCode(responseCode);
				 task.removeSaveFile2();
		}
		else if ((e.getMessage() != null)
				 && (e.getMessage().contains("ResponseCode error"))) 
		{
			Logger.debug("responseCode error");
			// Unlike the other two branches, a response-code error keeps the saved file.
			task.setResponseCode(120);
			
		}
		else
		{
			Logger.debug("responseCode error0130");
			responseCode = 110;
			task.setResponseCode(responseCode);
			task.removeSaveFile2();
		}
		// Read back from the task so the session's code matches the one just set.
		this.session.setResponseCode(task.getResponseCode());
		this.session.setState(this.session.exceptionState);
	}
	   
	private ProxyConfig createProxyAgent(ConfigStore configuration2) 
	{
		String proxyUrl = null;
		boolean enable = false;
		int port = 0;
		ProxyConfig proxyAgent =null;
		if (configuration2 != null) 
		{
			// Uses the same dl_proxy keys as DownloadSession; returns null unless the proxy is
			// enabled, with port 80 by default.
			enable = configuration2.getBoolean2("dl_proxy", false);
			if (enable) 
			{
				proxyUrl = configuration2.getString("dl_proxy_addr", null);
				port = configuration2.getInt("dl_proxy_port", 80);
				proxyAgent = new ProxyConfig(2);
				proxyAgent.setUrl(proxyUrl);
				proxyAgent.setPort(port);
			}
		}
		return proxyAgent;
	}

	@Override
	public DownloadMedia performDownloadDescriptionPhase2(String paramString, SessionCallback paramISessionCallback, CacheStore paramTransport) {
		// Returns null, which DownloadSession assigns to its media.
		Logger.debug(this, "it is resume phase,so MetaState ignore performDownloadDescriptionPhase!");
		return null;
	}

	@Override
	public String performSetupPhase(ProxyTransport paramTransportAgent) {
		Logger.debug(this, "it is resume phase,so MetaState ignore performSetupPhase!");
		return "";
	}

	@Override
	public void handleException(int paramInt,
			SessionCallback paramISessionCallback) {
		// handleException and destroy belong to ExceptionState and TermState; the session must
		// leave this state before calling them.
		throw new RuntimeException("bad state! MetaState should not call handleException ");
	}

	@Override
	public void performDestroyPhase2(
			DownloadManager paramDownloadManager,
			SessionCallback paramISessionCallback) {
		throw new RuntimeException("bad state! MetaState should not call performDestroyPhase ");
	}

	@Override
	public void performDownloadMetaPhase(final DownloadManager task, final SessionCallback callback,ConfigStore configuration2, final long totalSize, CacheStore paramCacheStore) 
	{
		
		Logger.debug(this, "MetaState performDownloadMetaPhase()");
		try {
			long downloadSize = task.download(new DownloadListener() {

				@Override
				public void onStart(long size) {
					// Reports the descriptor's total size, not the size passed in.
					callback.onProgress(totalSize);
				}

				@Override
				public void onProgress(long updateSize) {
					callback.onProgressUpdate(updateSize,totalSize);
				}
			}, getDlThreadNum(configuration2),createProxyAgent(configuration2));

			Logger.info(this,"download exit ,maybe finished,paused,user cancelled");
			// Set on every normal return, before the size is compared.
			task.setResponseCode(110);
			Logger.debug(this, "downloadSize =" + downloadSize + "  totalSize =" + totalSize);
			// Example: with totalSize 1,048,576, a return of 1,048,576 finishes the download. A
			// return of 524,288 leaves the state as metaState, and a larger value throws out of
			// this method.
			if (downloadSize == totalSize) 
			{
				Logger.info(this, "finished");
				session.setState(session.termState);
			}
			else if (downloadSize>totalSize){
				throw new IllegalStateException("download size should not more than total size!!!");
			}
			else {
				Logger.debug(this, "DlSession paused do nothing! ");
			}
		} 
		catch (SocketTimeoutException e) 
		{
			// Caught before IOException because it is a subclass. A timeout blocks the session
			// instead of failing it, and the listener gets status 504.
			Logger.error(this, "error! SocketTimeoutException catched, so pause dl session");
			session.notifyUserResponse(false); 
			session.getSessionListener().onStatusChanged(504);
		} 
		catch (IOException e) 
		{
			Logger.error(this, "error! msg=" + e.toString());
			handleDownloadError(task, e);
		}

		
	}

}
