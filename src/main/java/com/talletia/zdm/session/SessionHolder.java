/*
 * Single process-wide holder that keeps one SessionContext and caches one session per integer
 * type. getOrCreateSession reuses a cached session or builds one, first pointing the shared
 * context at the given engine listener, transport and configuration. The remaining methods route
 * pause, resume and user answers to whichever session was looked up last, and every session made
 * here shares the same context.
 */
package com.talletia.zdm.session;

import com.talletia.zdm.engine2.DmCommandSource;
import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.session.client.SyncSession;
import com.talletia.zdm.download.session.state.DownloadSession;
import com.talletia.zdm.tree.operation.DmTreeHandler;
import com.talletia.zdm.c.proxy.ProxyTransport;
import com.talletia.zdm.util.log.Logger;

import java.util.HashMap;

public class SessionHolder
{
	private AbstractSession currentSession;
	private static SessionHolder instance;
	private SessionContext context;

	private HashMap<Integer, AbstractSession> sessions = new HashMap<Integer, AbstractSession>();

	private SessionHolder(DmTreeHandler serializer)
	{
		context = createContext(serializer);
	}

	/**
	 * The first call fixes the tree handler; a different serializer passed later is ignored.
	 */
	public static SessionHolder getInstance(DmTreeHandler serializer)
	{
		if (instance == null)
		{
			instance = new SessionHolder(serializer);
		}
		return instance;
	}

	/**
	 * Null transport or configuration throws from the context setters before any session is made.
	 * Type 0 and the default build a SyncSession, but only 0 clears the continue flag; 1 builds a
	 * DownloadSession leaving the flag as is; 2 and 4 both take object-manager session 2 with the
	 * flag set; 3 takes session 3 with the flag cleared.
	 */
	private AbstractSession createSession(int type, DmCommandSource commImpl,
			ProxyTransport transport,
			ConfigStore configuration)
	{
		context.setEngineListener(commImpl);
		context.setTransport(transport);
		context.setConfiguration(configuration);
		Logger.debug(this, "need createSession,type is:" + type);
		AbstractSession session;
		switch (type)
		{
		case 0:
			context.setContinueFlag(false);
			session = new SyncSession(context);
			currentSession = session;
			return currentSession;
		case 1:
			session = new DownloadSession(context, null);
			currentSession = session;
			return currentSession;
		case 2:
			context.setContinueFlag(true);
			session = DmEngine.getInstance().getObjectManager().getSession(2);
			currentSession = session;
			currentSession.setSessionContext(context);
			return currentSession;
		case 4:
			context.setContinueFlag(true);
			session = DmEngine.getInstance().getObjectManager().getSession(2);
			currentSession = session;
			currentSession.setSessionContext(context);
			return currentSession;
		case 3:
			context.setContinueFlag(false);
			session = DmEngine.getInstance().getObjectManager().getSession(3);
			currentSession = session;
			// A missing type-3 session is logged and null is returned without giving it the
			// context.
			if (session == null)
			{
				Logger.debug(this, "createSession session == null");
				return null;
			}
			currentSession.setSessionContext(context);
			return currentSession;
		default:
			session = new SyncSession(context);
			currentSession = session;
			break;
		}
		return currentSession;
	}

	private SessionContext createContext(DmTreeHandler serializer)
	{
		context = new SessionContext(serializer);

		return context;
	}

	public AbstractSession getOrCreateSession(int type, DmCommandSource commImpl, ProxyTransport transport, ConfigStore configuration)
	{
		// The lookup overwrites currentSession before any creation, so pause and resume follow the
		// last requested type. On a cache hit the listener, transport and configuration arguments
		// are ignored. A null result from createSession is still stored, but get returns null for
		// it, so the next call tries again.
		currentSession = sessions.get(type);
		Logger.debug(this, "session in sessionHolder is " + currentSession);
		if (currentSession == null)
		{
			currentSession = createSession(type, commImpl, transport, configuration);

			sessions.put(type, currentSession);
		}

		return currentSession;
	}

	public SessionContext getContext()
	{
		return this.context;
	}

	/**
	 * Goes through setUserResponse, waking a thread in waitForUserResponse, unlike
	 * setSessionState, which calls notifyUserResponse.
	 */
	public void setContinueSession(boolean continueSession)
	{
		Logger.info(this,"setContinueSession: " + continueSession + " session is " + currentSession);
		if (this.currentSession == null)
		{
			Logger.error(this, "setContinueSession: session is null");
			return;
		}
		this.currentSession.setUserResponse(continueSession);
	}

	public void pauseCurrentSession()
	{
		if (this.currentSession == null)
		{
			return;
		}
		this.currentSession.pause();
	}

	public void setSessionState(boolean response)
	{
		if (this.currentSession == null)
		{
			return;
		}
		this.currentSession.notifyUserResponse(response);
	}

	public void resumeCurrentSession()
	{
		if (this.currentSession == null)
		{
			return;
		}
		this.currentSession.resume();
	}

	/**
	 * Sets the context's syncEnabled flag, which all sessions share.
	 */
	public void setContextRetry(boolean enabled)
	{
		this.context.setSyncEnabled(enabled);
	}

	/**
	 * Only the cache is cleared; currentSession and the context remain, so pause and resume still
	 * reach the last session and the next lookup builds a new one.
	 */
	public void destroyAllSessions()
	{
		this.sessions.clear();
		Logger.debug(this, "after destroyAllSessions, but session not null");
	}
}
