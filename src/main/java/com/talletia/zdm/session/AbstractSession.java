/*
 * Base for sessions, holding the transport, configuration and listener taken from a
 * SessionContext, plus two hand-offs between threads. One thread waits in waitForUserResponse
 * until another calls setUserResponse; likewise isBlocked waits after markBlocked until unblock
 * runs. Subclasses supply run3 and the SessionController methods.
 */
package com.talletia.zdm.session;

import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.c.proxy.ProxyTransport;
import com.talletia.zdm.util.LockUtil;
import com.talletia.zdm.util.SyncFlag;
import com.talletia.zdm.util.log.Logger;

public abstract class AbstractSession implements SessionController
{

	protected ProxyTransport transport;
	protected ConfigStore configuration;
	protected SessionCallback sessionListener;
	protected SessionContext context;
	private volatile boolean blocked;
	protected boolean finished = false;
	protected boolean userAcceptContinue = false;
	private SyncFlag blockLock = new SyncFlag();
	private SyncFlag userLock = new SyncFlag();
	/**
	 * buffer serves only as the monitor for writes to blocked.
	 */
	private byte[] buffer = new byte[0];

	public AbstractSession()
	{
	}

	public AbstractSession(SessionContext sessionContext)
	{
		setSessionContext(sessionContext);
	}

	public static void reserve(int size)
	{
	}

	/**
	 * The three fields copy the context's values at this moment, so later setters on the context
	 * are not seen here until this is called again.
	 */
	public void setSessionContext(SessionContext sessionAttrib)
	{
		if (sessionAttrib == null)
		{
			throw new IllegalArgumentException("sessionContext agent cannot be null");
		}
		this.context = sessionAttrib;
		this.transport = this.context.getTransport();
		this.configuration = this.context.getConfiguration();
		this.sessionListener = this.context.getSessionListener();
	}

	public ConfigStore getConfig()
	{
		return this.configuration;
	}
	public void setUserResponse(boolean userAcceptContinue)
	{
		// The answer is stored before the lock is released so the woken waiter reads it.
		this.userAcceptContinue = userAcceptContinue;
		LockUtil.release(this.userLock);
		Logger.info(this,"set notifyUserResponsed to continue? "+userAcceptContinue);
	}
	public boolean waitForUserResponse()
	{
		//1.wait for user response
		Logger.info(this,"wait : isUserAcceptContinue = " + this.userAcceptContinue);
		LockUtil.lockAndWait(this.userLock);
		Logger.info(this," aftert notify ; isUserAcceptContinue = " + this.userAcceptContinue);
		return userAcceptContinue;
	}
	protected void markBlocked()
	{
		synchronized (buffer){
			this.blocked = true;	
		}
	}

	protected void unblock()
	{
		synchronized (buffer){
		this.blocked = false;	
		}
		LockUtil.release(this.blockLock);
	}

	protected boolean isBlocked()
	{
		// Waits only when already marked; unblock clears the flag before releasing, so a wait
		// ended by it returns false.
		if (this.blocked)
		{
			LockUtil.lockAndWait(this.blockLock);
		}
		return this.blocked;
	}

	public abstract void run3();

}
