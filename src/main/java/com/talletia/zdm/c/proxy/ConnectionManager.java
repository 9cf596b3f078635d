/*
 * Keeps one process-wide ConnectionManager, created lazily by getInstance, which builds HttpAgent
 * objects, remembers the active agent and opens HttpConnection objects. The active agent and the
 * single registered listener live on that shared instance. Replacing the agent through
 * setActiveAgent notifies the listener straight away.
 */
package com.talletia.zdm.c.proxy;

import com.talletia.zdm.util.log.Logger;

public class ConnectionManager {

	private static ConnectionManager instance;

	private ConnectionListener listener = null;

    protected ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        if (instance == null) {
            Logger.debug("Creating new connection manager");
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * A null url is logged and yields null instead of an agent. A null proxy selects the
     * single-argument HttpAgent constructor.
     */
    public HttpAgent createAgent(String url, ProxyConfig proxy) {
        HttpAgent ret = null;

        if (url == null) {
            Logger.error("Creating new http connection agent error ,the url is null");
            return ret;
        }

        if (proxy != null) {
            ret = new HttpAgent(url, proxy);
        } else {
            ret = new HttpAgent(url);
        }

        return ret;
    }

    public HttpAgent createHttpAgent(String url, ProxyConfig proxy) {
        return createAgent(url, proxy);
    }

    private HttpAgent activeAgent;

    /**
     * The listener is called on every change, even when agent is null or the same agent is set
     * again.
     */
    public void setActiveAgent(HttpAgent agent) {
        activeAgent = agent;
        if (listener != null) {
            listener.onAgentChanged(agent);
        }
    }

    public HttpAgent getActiveAgent() {
        return activeAgent;
    }

	public void setConnectionListener(ConnectionListener listener) {
		Logger.error(this, "set connection listener!");
		this.listener = listener;
	}

	public ConnectionListener getConnectionListener() {
		return this.listener;
	}

    /**
     * Factory method to open a connection
     *
     * @param url
     *            URL to which to connect
     * @return a {@link HttpConnection} connected
     */
    public HttpConnection openConnection(String url, ProxyConfig proxy) throws ConnectionException {
        // If open fails, its ConnectionException propagates and no connection is returned.
        HttpConnection ret = new HttpConnection();

        ret.open(url, proxy);

        return ret;
    }
}
