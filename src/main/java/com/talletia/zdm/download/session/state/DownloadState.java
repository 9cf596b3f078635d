/*
 * One contract shared by the session's five states. DownloadSession calls setup, description, meta
 * (repeatedly), handleException and destroy on whichever state is current. Each state performs the
 * phase, ignores it, or throws where the phase is invalid.
 */
package com.talletia.zdm.download.session.state;

import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.download.dd.DownloadMedia;
import com.talletia.zdm.download.task.DownloadManager;
import com.talletia.zdm.c.proxy.ProxyTransport;
import com.talletia.zdm.session.SessionCallback;
import com.talletia.zdm.util.cache.CacheStore;

public interface DownloadState {

	
	/**
	 * Returns the parsed media, or null from states that skip this phase.
	 */
	DownloadMedia performDownloadDescriptionPhase2(String responseData,SessionCallback sessionListener,CacheStore transport);
	
	/**
	 * execute setup, send http request and execute response.
	 */
	String performSetupPhase(ProxyTransport paramTransportAgent);
	void handleException(int paramInt, SessionCallback paramISessionCallback);
	void performDestroyPhase2(DownloadManager downloadManager,SessionCallback sessionListener);
	void performDownloadMetaPhase(DownloadManager downloadManager,SessionCallback sessionListener,ConfigStore config,long totalSize, CacheStore transport);
	
}
