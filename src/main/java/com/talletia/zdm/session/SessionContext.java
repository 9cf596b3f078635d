/*
 * Holds the state of a device-management session: account, device stores and tree handler, the
 * authenticator, transport, configuration and listeners, nonces and flags, and FUMO report fields.
 * resetSession loads the account and device stores from the tree, and persistSession writes them
 * back and closes it, so the two bracket work on the tree. Most members are plain getters and
 * setters with no checks.
 */
package com.talletia.zdm.session;

import com.talletia.zdm.account.DmAccount;
import com.talletia.zdm.devicedetail.DeviceDetail;
import com.talletia.zdm.deviceinfo.DeviceInfo2;
import com.talletia.zdm.engine2.DmCommandSource;
import com.talletia.zdm.auth.Authenticator;
import com.talletia.zdm.auth.SyncmlAuthenticator;
import com.talletia.zdm.sync.auth.ChunkedItemBuffer;
import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.tree.operation.DmTreeHandler;
import com.talletia.zdm.util.id.IdGenerator;
import com.talletia.zdm.util.id.IdManager;
import com.talletia.zdm.engine.util.SimpleIdGenerator;
import com.talletia.zdm.c.proxy.ProxyTransport;
import com.talletia.zdm.util.log.Logger;

public class SessionContext
{
	private boolean serverInitiated;
	private DeviceInfo2 pendingStore;
	private DeviceDetail cacheStore;
	private String clientNonce;
	private String clientUri;
	/**
	 * statistics and queue are built fresh in the constructor and cleared together by reset().
	 */
	protected IdManager statistics = null;
	protected IdGenerator queue = null;
	private DmAccount storage = null;
	private DmTreeHandler serializer = null;
	private SessionCallback callback;
	private ProxyTransport transport;
	private Authenticator authenticator = null;
	private String authType = null;
	private byte[] sessionNonce;
	/**
	 * No setter exists, so getSessionId always returns this value.
	 */
	private String sessionId = "1000";
	private boolean initialized = false;
	private ConfigStore configuration;
	private boolean continueFlag = true;
	private DmCommandSource engineListener;
	private Object attachment;
	private boolean syncEnabled = true;
	private String serverNonce;
	private boolean retryEnabled = true;
	private long lastSyncTime = 0;
	private boolean dataSent;
	private boolean dataReceived;
	private String serverUrl;
	private ChunkedItemBuffer metrics;
	private long startTime = 0;

	/**
	 * Builds new account and device objects and a SyncmlAuthenticator; nothing is read from the
	 * tree until resetSession runs.
	 */
	public SessionContext(DmTreeHandler serializer)
	{
		this(serializer, new DmAccount(),
				new DeviceInfo2(), new DeviceDetail(),
				new SyncmlAuthenticator());
	}

	/**
	 * Objects passed in are stored by reference, so changes the caller makes to them show here.
	 */
	public SessionContext(DmTreeHandler serializer, DmAccount storage, 
            DeviceInfo2 pendingStore, DeviceDetail cacheStore,
			SyncmlAuthenticator authenticator)
	{
		this.serializer = serializer;
		this.storage = storage;
		this.pendingStore = pendingStore;
		this.cacheStore = cacheStore;
		this.authenticator = authenticator;
		dataSent = false;
		dataReceived = false;
		this.statistics = new IdManager();
		this.queue = new SimpleIdGenerator();
		this.metrics = new ChunkedItemBuffer();
	}

	public DmAccount getStorage()
	{
		return this.storage;
	}

	/**
	 * Configuration and transport reject null, while the listener, engine listener and attachment
	 * setters accept it.
	 */
	public void setConfiguration(ConfigStore configuration)
	{
		if (configuration == null)
		{
			throw new IllegalArgumentException("Configuration agent cannot be null");
		}
		this.configuration = configuration;
	}

	public void setEngineListener(DmCommandSource engineAgent)
	{
		this.engineListener = engineAgent;
	}

	public void setSessionListener(SessionCallback obj)
	{
		this.callback = obj;
	}

	public void setTransport(ProxyTransport transport)
	{
		if (transport == null)
		{
			throw new IllegalArgumentException("Transport agent cannot be null");
		}
		this.transport = transport;
	}

	public void setAttachment(Object attachment)
	{
		this.attachment = attachment;
	}

	public void setAuthType(String authType)
	{
		this.authType = authType;
	}

	/**
	 * Besides updating the account, every call reopens the tree and reloads the account and both
	 * device stores through resetSession.
	 */
	public void putStorageEntry(String key, String value)
	{
		this.storage.reloadAccount(key, value);
		this.resetSession();
	}

	public void setContinueFlag(boolean flag)
	{
		this.continueFlag = flag;
	}

	public void setSessionNonce(byte[] nonce)
	{
		sessionNonce = nonce;
	}

	public DeviceInfo2 getPendingStore()
	{
		return this.pendingStore;
	}

	public void setServerNonce(String nonce)
	{
		serverNonce = nonce;
	}

	public void setServerInitiated(boolean initiated)
	{
		this.serverInitiated = initiated;
	}

	public void setClientNonce(String nonce)
	{
		this.clientNonce = nonce;
	}

	public void setSyncEnabled(boolean enabled)
	{
		this.syncEnabled = enabled;
	}

	public boolean isContinueFlag()
	{
		return continueFlag;
	}

	/**
	 * Opens the tree and reloads the account and device data from it.
	 */
	public void resetSession()
	{
		Logger.debug(this, "zcc_dsl");
		// The tree is opened before the three loads read from the same handler; persistSession is
		// the matching step that closes it.
		serializer.openTree();
		storage.loadFrom(serializer);
		pendingStore.loadFrom(serializer);
		cacheStore.loadFrom(serializer);
	}

	public void setClientUri(String clientUri)
	{
		this.clientUri = clientUri;
	}

	public void setDataSent(boolean dataSent)
	{
		this.dataSent = dataSent;
	}
	/**
	 * Writes the account's auth data, runs loadExtra on both device stores, then closes the tree
	 * last so the steps before it work on the open tree.
	 */
	public void persistSession(){
		Logger.debug(this, "sessionContext-> serialize");
		storage.writeAuthData(serializer);
		pendingStore.loadExtra(serializer);
		cacheStore.loadExtra(serializer);
		serializer.closeTree();
		
	}

	public void setServerUrl(String serverUrl)
	{
		this.serverUrl = serverUrl;
	}

	public void setDataReceived(boolean dataReceived)
	{
		this.dataReceived = dataReceived;
	}

	public DmTreeHandler getSerializer()
	{
		return this.serializer;
	}

	public void setInitialized(boolean initialized)
	{
		this.initialized = initialized;
	}

	public IdManager getStatistics()
	{
		return this.statistics;
	}

	public IdGenerator getQueue()
	{
		return this.queue;
	}

	public Authenticator getAuthenticator()
	{
		return this.authenticator;
	}

	public String getAuthType()
	{
		return this.authType;
	}

	public String getSessionId()
	{
		return this.sessionId;
	}

	public ProxyTransport getTransport()
	{
		return this.transport;
	}

	public ConfigStore getConfiguration()
	{
		return this.configuration;
	}

	public SessionCallback getSessionListener()
	{
		return this.callback;
	}

	/**
	 * A null listener is only logged; callers still receive null.
	 */
	public final DmCommandSource getEngineListener()
	{
		if (this.engineListener == null)
		{
			Logger.error(this, "engineListener = null");
		}
		return engineListener;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public String getClientNonce()
	{
		return clientNonce;
	}

	public String getClientUri()
	{
		return clientUri;
	}

	public String getServerUrl()
	{
		return serverUrl;
	}

	/**
	 * Clears only the id manager and id generator; nonces, flags, report fields and the account
	 * are left as they are.
	 */
	public void reset()
	{
		this.statistics.resetIds();
		this.queue.reset();
	}

	public boolean isSyncEnabled()
	{
		return syncEnabled;
	}

	public ChunkedItemBuffer getMetrics()
	{
		return metrics;
	}

	public boolean isDataSent()
	{
		return dataSent;
	}

	public boolean isDataReceived()
	{
		return dataReceived;
	}
	public boolean isInitialized(){
		return this.initialized;
	}

	/**
	 * These fields start false or null and are not touched by reset().
	 */
	private boolean reportSkipped;
	private boolean challenged;
	private String alertType;
	private String resultCode;
	private String correlator;
	private String alertLocUri;

	/** The app-side listener of the session (the FUMO controller). */
	public DmCommandSource getController()
	{
		// Same result and null logging as getEngineListener.
		return getEngineListener();
	}

	/**
	 * Alias of getSerializer.
	 */
	public DmTreeHandler getTree()
	{
		return this.serializer;
	}

	/** Large-object buffer of the session. */
	public ChunkedItemBuffer getDownloadInfo()
	{
		return this.metrics;
	}

	public boolean isReportRequired()
	{
		// Skipping wins; otherwise the config key "report" decides with true as default, and a
		// missing configuration counts as true. Example: reportSkipped false with configuration
		// null gives true; reportSkipped true gives false whatever the config says.
		return !reportSkipped && (configuration == null || configuration.getBoolean2("report", true));
	}

	public void setReportSkipped(boolean skipped)
	{
		this.reportSkipped = skipped;
	}

	/** A challenge of the server was answered in this session (reset when the session ends). */
	public boolean isChallenged()
	{
		return challenged;
	}

	public void setChallenged(boolean challenged)
	{
		this.challenged = challenged;
	}

	/** Generic alert (1226) of the FUMO report: due while it holds a result code. */
	public boolean isReportDue()
	{
		return resultCode != null;
	}

	public void setAlertType(String alertType)
	{
		this.alertType = alertType;
	}

	public String getAlertType()
	{
		return alertType;
	}

	public void setResultCode(String resultCode)
	{
		this.resultCode = resultCode;
	}

	public String getResultCode()
	{
		return resultCode;
	}

	public void setCorrelator(String correlator)
	{
		this.correlator = correlator;
	}

	public String getCorrelator()
	{
		return correlator;
	}

	public void setAlertLocUri(String locUri)
	{
		this.alertLocUri = locUri;
	}

	public String getAlertLocUri()
	{
		return alertLocUri;
	}

	/** Retargets the account to the one whose ServerID is serverId in the tree file. */
	public void setServerInfo(String serverId, String treePath)
	{
		putStorageEntry(serverId, treePath);
	}
}
