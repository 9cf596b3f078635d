/*
 * Runs one descriptor-based download as a fixed sequence of phases, each handed to whichever
 * DownloadState is current. runSession calls setup, description, the download loop, error handling
 * and destroy in that order, and each state moves the session on through setState. The phase
 * number is written to "dl_session_state" before each phase. The result code is later reported to
 * the server from a separate thread.
 */
package com.talletia.zdm.download.session.state;

import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.download.dd.DdConnector;
import com.talletia.zdm.download.dd.DownloadMedia;
import com.talletia.zdm.download.task.DownloadManager;
import com.talletia.zdm.c.proxy.HttpAgent;
import com.talletia.zdm.c.proxy.HttpException;
import com.talletia.zdm.c.proxy.ProxyConfig;
import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.session.AbstractSession;
import com.talletia.zdm.session.SessionCallback;
import com.talletia.zdm.session.SessionContext;
import com.talletia.zdm.util.cache.CacheStore;
import com.talletia.zdm.util.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class DownloadSession extends AbstractSession {
	/**
	 * Texts for the install notification body. 900 is the starting result code; the states set
	 * 901, 902, 903 and 906.
	 */
	private static final Map<Integer, String> responseMessages = new HashMap<Integer, String>() {
		{
			put(900, "Success");
			put(901, "Insufficient memory");
			put(902, "User Cancelled");
			put(903, "Loss of Service");
			put(905, "Attribute mismatch");
			put(906, "Invalid descriptor");
			put(951, "Invalid DDVersion");
			put(952, "Device Aborted");
			put(953, "Non-Acceptable Content");
			put(954, "Loader Error");
		}
	};
	

	private DdConnector dataBuffer;

	private long totalSize;
	private String requestUrl = null;
	private DownloadMedia media = null;
	private DownloadManager task = null;
	/**
	 * The engine's shared download store, used for the capacity check, the download task and
	 * package deletion.
	 */
	private CacheStore transport2 = null;
	private DmEngine engine;
	
	/**
	 * Every phase call goes to currentState. previousState holds only the state before the last
	 * setState, and performDestroyPhase reads it.
	 */
	DownloadState currentState;
	DownloadState idleState;
	DownloadState descriptionState;
	DownloadState metaState;
	DownloadState termState;
	DownloadState exceptionState;
	DownloadState previousState;
	/**
	 * resultCode goes into the install notification; responseCode is what handleError passes to
	 * the current state.
	 */
	private int resultCode;
	private int responseCode;

	public DownloadSession(SessionContext sessionContext, String requestUrl) 
	{
		super(sessionContext);

		resultCode = 900;
		responseCode = 0;
		this.engine = DmEngine.getInstance();
		this.dataBuffer = new DdConnector();
		this.requestUrl = requestUrl;
		transport2 = engine.getState().getProvider().getStore();
		initHttpAgent();
		createStates();
	}

	private ProxyConfig createTransportProxy(ConfigStore configuration2) {
		String proxyUrl = null;
		boolean enable = false;
		int port = 0;
		ProxyConfig transportProxyAgent =null;
		// A null config or dl_proxy set to false gives a null proxy; the port defaults to 80.
		if (configuration2 != null) {
			enable = configuration2.getBoolean2("dl_proxy", false);
			if (enable) {
				proxyUrl = configuration2.getString("dl_proxy_addr", null);
				port = configuration2.getInt("dl_proxy_port", 80);
				transportProxyAgent = new ProxyConfig(2);
				transportProxyAgent.setUrl(proxyUrl);
				transportProxyAgent.setPort(port);
			}
		}

		return transportProxyAgent;
	}

	private void loadMedia(String responseData) 
	{
		// Phase 1 is recorded before parsing, so the stored state shows the description phase was
		// reached even if parsing fails.
		persistState(1);
		try 
		{
			media = DownloadMedia.parse(1, responseData);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// Replaces the media parsed above with whatever the current state returns. After a failed
		// setup the state is exceptionState, so media becomes null.
		media = currentState.performDownloadDescriptionPhase2(responseData, sessionListener, transport2);
		Logger.debug(this, "media=" + media);
	}

	private static void deleteFile(final String path) {
		final File file = new File(path);
		if (file.exists()) {
			final boolean flag = file.delete();
			Logger.info("DLsession",
					"deleteUpdataPackage delete"
							+ file.getAbsolutePath()
							+ " result is " + flag);
		} else {
			Logger.info("DLsession",
					"deleteUpdataPackage delete "
							+ file.getAbsolutePath() + " not exist");
		}
	}

	

	private void persistState(int state) 
	{
		configuration.setInt("dl_session_state", state);
	}

	/**
	 * Clears the engine store, then deletes the file at its directory joined with its path; a
	 * failed delete is printed, not thrown.
	 */
	public static void deleteDownloadFile() 
	{
		CacheStore transport = DmEngine.getInstance().getState().getProvider().getStore();
		transport.clear();
		try {
			deleteFile(transport.getDirectory().getAbsolutePath() + "/"
					+ transport.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void createStates() 
	{
		this.idleState = new IdleState(this, this.dataBuffer);
		this.descriptionState = new DescriptionDownloadState(this);
		this.metaState = new MetaState(this);
		this.termState = new TermState(this);
		this.exceptionState = new ExceptionState(this);
		this.currentState = this.idleState;
		this.previousState = this.currentState;
	}

	private void downloadContent() 
	{
		if (!this.currentState.equals(this.metaState)) 
		{
			return;
		}
		persistState(2);
		// Repeats the meta phase until the state changes (termState after a full download,
		// exceptionState after an I/O error) or a pause blocks the session.
		while (this.currentState.equals(this.metaState)) 
		{
			// The task is built once from the descriptor's object URI and size, then reused on
			// later passes.
			if (this.task == null) 
			{
				String objurl = media.getObjectUri();
				configuration.setString("objectURI", objurl);
				totalSize = Long.parseLong(media.getSize());
				this.task = new DownloadManager(this.transport2, objurl,getRetryTimes(), getRetryInterval(), this.totalSize);
			}
			this.currentState.performDownloadMetaPhase(this.task,
					this.sessionListener, this.configuration, this.totalSize,
					this.transport2);
			// The state is already termState here, so after the listener is told the loop ends.
			if (this.task.isComplete()) 
			{
				sessionListener.onFinish();
				resume();
			}
			if(isBlocked()){
				return;
			}
		}
		Logger.error(this,"DL: NOW STATE != metaState, much possiblly IO exception happen during metastate ,so  break download");
	}

	/**
	 * ExceptionState reports the code and moves to termState; TermState ignores the call.
	 */
	private void handleError() 
	{
		this.currentState.handleException(this.responseCode,
				this.sessionListener);
	}

	private String performSetupPhase() 
	{
		persistState(0);
		return this.currentState.performSetupPhase(this.transport);
	}

	private void performDestroyPhase() 
	{
		// Replaces the agent with one aimed at server_addr before the destroy phase, which may
		// send the install notification through it.
		prepareHttpAgent();
		persistState(3);
		finished = false;
		// Example: the user refuses at onCredentials, so the description state moved straight to
		// termState. No task exists and previousState is descriptionState, so the package is
		// deleted.
		if ((this.task == null)&& (this.previousState.equals(this.descriptionState))) 
		{
			deleteUpdatePackage();
		}
		this.currentState.performDestroyPhase2(this.task,this.sessionListener);
		this.task = null;
	}

	private void deleteUpdatePackage() 
	{
		// Removes both the store entry for the object URI and the file named by the up_file_uri
		// setting.
		this.transport2.delete(this.media.getObjectUri());
		String cache_FullPath = getUpFileUri();
		File file = new File(cache_FullPath);
		boolean flag = file.delete();
		Logger.debug(this, "delete" + file.getAbsolutePath()+ " result is " + flag);
	}

	private String getUpFileUri() 
	{
		String default_value = "";
		return configuration.getString("up_file_uri", default_value);
	}

	private String getMediaUri() 
	{
		return this.media == null ? null : media.getUri();
	}

	private int getRetryTimes() {
		return configuration.getInt("retry_times", 3);
	}

	private int getRetryInterval() {
		return configuration.getInt("retry_millionseconds", 300000);
	}

	private void initHttpAgent() {
		Hashtable headers = new Hashtable();
		// Asks for an OMA download descriptor first and accepts any other type as a fallback.
		headers.put("Accept", "application/vnd.oma.dd+xml, */*");
		transport = DmEngine.getInstance().getConnMgr().createHttpAgent(requestUrl, createTransportProxy(configuration));
		transport.setUrl(requestUrl);
		transport.setRetryTimes(configuration.getInt("retry_times", 3));
		transport.setHeaders(headers);
	}

	void setState(DownloadState state) {
		this.previousState = this.currentState;
		this.currentState = state;
	}

	public void notifyDownloadProgress(long needDownloadSize) 
	{ 
		sessionListener.onDataSize(needDownloadSize);
	}

	public void sendInstallNotification(String paramString, int paramInt) 
	{
		Logger.debug(this,"send Install Notification ");
		
		// The agent's URL, retry count, content type and method are saved and restored after the
		// POST, even when sending fails.
		String orgUrl = transport.getUrl();
		int orgRetryTimes = transport.getRetryTimes();
		String orgRequestContentType = transport.getContentType();
		String orgRequestMethod = transport.getMethod();
		Logger.debug(this,"orgRequestContentType:["+orgRequestContentType+"],orgRequestMethod:["+orgRequestMethod+"]");
		transport.setContentType("text/html");
		transport.setUrl(paramString);
		transport.setMethod("POST");
		
		// The body is the code, a space, its text and CRLF; for example, 902 sends "902 User
		// Cancelled\r\n".
		String str = paramInt + " " + (String) responseMessages.get(paramInt) + "\r\n";
		
		try {
			transport.send(str);
		} catch (HttpException e) {
		
			e.printStackTrace();
			Logger.error(this, "send install notification failed! exit");
		}
		
		transport.setUrl(orgUrl);
		transport.setMethod(orgRequestMethod);
		transport.setContentType(orgRequestContentType);
		transport.setRetryTimes(orgRetryTimes);
	}

	void setResponseCode(int resultCode) {
		this.responseCode = resultCode;
	}
	

	@Override
	public void notifyUserResponse(boolean userAcceptDowload) {
		Logger.info(this, "dlSession notifyPauseSession()");
		// Needs the task built by downloadContent. If nothing is cancelled, the session is not
		// blocked and the listener is not told.
		if(!task.cancelAllTasks()){
			Logger.error(this,"can not cancel while task is empty!");
			return;
		}	
		if(userAcceptDowload){
			sessionListener.onComplete();
		}
		// Blocking makes the downloadContent loop return after its current pass.
		markBlocked();
	}

	

	public void setResultCode(int responseCode) {
		this.resultCode = responseCode;
	}

	@Override
	public void run3() {
		runSession();
	}

	@Override
	public void resume() {
		unblock();
	}

	@Override
	public void pause() {
		Logger.debug(this, "notifyCancelSession() ");
		// Needs an existing task, so it applies only once downloading has started. termState ends
		// the download loop, and 902 is reported as "User Cancelled".
		task.setUserCancelled(true);
		setState(termState);
		setResultCode(902);
	}

	void runSession() {
		// The descriptor text from setup feeds the description phase, and each later step acts on
		// the state the previous step left.
		loadMedia(performSetupPhase());
		this.downloadContent();
		Logger.debug(this, "DlSession go ahead!");
		this.handleError();
		this.performDestroyPhase();
	}

	public int getResultCode() {
		return this.resultCode;
	}

	void startInstallThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.error("ZDMLog", "in a new thread");
				String url = getMediaUri();
				// Nothing is sent without a media URI. After sending, the code is reset to 900.
				if ((url != null) && (url.length() > 0)) {
					DownloadSession.this.sendInstallNotification(url,
							DownloadSession.this.getResultCode());
					DownloadSession.this
							.setResultCode(900);
				}
			}
		}).start();
	}

	public SessionCallback getSessionListener() {
		return sessionListener;
	}
	
	void prepareHttpAgent() {
		if (this.configuration == null)
			return;
		String serverUrl = this.configuration.getString("server_addr", "");
		boolean enabled = this.configuration.getBoolean2("dm_proxy",false);
		String proxyUrl = null;
		ProxyConfig httpAgentProxy = null;
		if (enabled) {
			proxyUrl = this.configuration.getString("dm_proxy_addr", null);
			int port = this.configuration.getInt("dm_proxy_port", 80);
			Logger.debug(this, "FumoSession's transportAgent's parameter: proxy addr:"+ proxyUrl + " port:" + port);
			httpAgentProxy = new ProxyConfig(2);
			httpAgentProxy.setUrl(proxyUrl);
			httpAgentProxy.setPort(port);
		}
		// The agent is swapped only when the engine and its connection manager exist, and it also
		// becomes the context's transport.
		if ((DmEngine.getInstance() != null)&& (DmEngine.getInstance().getConnMgr() != null)) {
			HttpAgent agent = DmEngine.getInstance().getConnMgr().createHttpAgent(serverUrl,httpAgentProxy);
			agent.setRetryTimes(this.configuration.getInt("retry_times", 3));
			agent.setRetryDelay(this.configuration.getInt( "retry_millionseconds",300000));
			this.transport = agent;
			this.context.setTransport(this.transport);

			Logger.debug(this,
					"httpAgent.getNumRetry : " + agent.getRetryTimes());
			Logger.debug(this,
					"httpAgent.getDelay : " + agent.getRetryDelay());
			Logger.debug(this, "httpAgent.url : "+ serverUrl);
		}
	}

	
}
