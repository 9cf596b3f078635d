/*
 * Fetches the headers of a download descriptor URL, retrying on failure until a time limit passes,
 * and picks a DdResponser from the returned Content-Type. connect reads retry and proxy settings
 * from ConfigStore, then connectWithTimeout runs a retry-loop task and a watchdog task on a thread
 * pool. The loop opens the connection, saves Content-Type and Content-Length in static fields,
 * calls createResponser, and signals the watchdog through a one-slot queue. If no signal arrives
 * in time the watchdog cancels the loop, and the caller's wait turns that into an HttpException.
 * The result comes back through the static responser field.
 */
package com.talletia.zdm.download.dd;

import com.talletia.zdm.c.proxy.HttpConnection;
import com.talletia.zdm.c.proxy.HttpException;
import com.talletia.zdm.c.proxy.ProxyTransport;
import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.util.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class DdConnector   {
	
	/**
	 * Static, so the value written by the worker thread in connectWithTimeout is what connect
	 * returns; every instance shares it, as it does ddUrl, contentType and contentLength.
	 */
	private static DdResponser responser;
	private static String ddUrl;
	
	private int retryTimes = 1;
	private int retryMillis = 1;
	private int retryPeriod = 1;
	public static int retryTimeoutMillis = 3000000; // 50 minutes
	public static int defaultRetryTimes = 10 ;
	private static String contentType;
	private static String contentLength;
	
	/**
	 * Shared between the worker task and the caller's finally block, each of which disconnects it.
	 */
	HttpURLConnection connection;


	private Proxy proxy;

	private int readRetryTimes(ConfigStore config) 
	{
        return config.getInt("retry_times", defaultRetryTimes);
    }
	
	private int readRetryMillis(ConfigStore config) 
	{
		return config.getInt("retry_millionseconds", retryTimeoutMillis);
    }
	
	/**
	 * Chooses by substring match on the Content-Type saved from the last connection, so a suffix
	 * such as a charset still matches. Only application/octet-stream gets a FakeResponser built
	 * from the URL and Content-Length; DD XML, WMLC, a null type and any other type all get a
	 * RegularResponser wrapping the fetcher.
	 */
	private static DdResponser createResponser(ProxyTransport fetcher)
	{
		Logger.debug("ResponserInterface buildResponser" + contentType);
		RegularResponser.Builder builder;
		if(null != contentType && -1 != contentType.indexOf("application/vnd.oma.dd+xml")) {
       		Logger.debug("ResponserInterface buildResponser" + contentType);
            builder = new RegularResponser.Builder();          
        } else if(null != contentType && -1 != contentType.indexOf("application/vnd.wap.wmlc"))
        {
        	Logger.debug("ResponserInterface buildResponser application/vnd.wap.wmlc");
        	builder =  new RegularResponser.Builder();
        } else if(null != contentType && -1 != contentType.indexOf("application/octet-stream"))
        {   
        	return new FakeResponser(ddUrl,contentLength);
        } 
        else //unknown content type
        {
            Logger.debug("ResponserInterface buildResponser unknown contentType retry get dd");
        	builder =  new RegularResponser.Builder();
        }
        builder.setFetcher(fetcher);
        return builder.build();
    }
	
	/**
	 * Returns null unless dl_proxy is true, in which case an HTTP proxy is built from
	 * dl_proxy_addr and dl_proxy_port (default 80); the address is created unresolved, so no name
	 * lookup happens here.
	 */
	private Proxy createProxy(ConfigStore cs) {
		Proxy proxy = null;
		if (cs != null
				&& cs.getBoolean2(
						"dl_proxy", false))
		{
			String proxyIPAddr = cs.getString(
					"dl_proxy_addr", null);
			int proxyPort = cs.getInt("dl_proxy_port", 80);
			proxy = new Proxy(java.net.Proxy.Type.HTTP,
					InetSocketAddress.createUnresolved(proxyIPAddr, proxyPort));
		}
		return proxy;
	}

	/**
	 * Settings are read before the blocking call so the worker sees the current ddUrl, retryPeriod
	 * and proxy; if connectWithTimeout throws, nothing is returned, otherwise responser holds what
	 * the worker just built.
	 */
	public DdResponser connect(ProxyTransport fetcher,ConfigStore cs) throws HttpException 
	{
		ddUrl = fetcher.getUrl();
		retryTimes = readRetryTimes(cs);
		retryMillis = readRetryMillis(cs);
		// Spreads the attempts evenly over the limit: with the defaults, 3000000 / 10 gives 300000
		// ms between attempts, so about ten attempts fit before the watchdog cancels.
		retryPeriod = retryMillis/retryTimes;
		proxy = createProxy(cs);
		Logger.debug(this, "retrytimes = " + retryTimes 
				+ "; retryLong = " + retryMillis 
				+ "; retryPeriod = " + retryPeriod 
				+ ",proxy:" + proxy);
    	connectWithTimeout(retryMillis,fetcher);
		return responser;
	}
	
	public void connectWithTimeout(final int timeoutMillis,final ProxyTransport fetcher) throws HttpException
	{
		ExecutorService service = Executors.newCachedThreadPool();
		// Capacity one is enough because the worker offers a single token, and only on success;
		// the watchdog waits on it to tell success from timeout.
		final BlockingQueue<Object> responseQueue = new ArrayBlockingQueue<Object>(1);
		List<Future<Void>> futures = new ArrayList<Future<Void>>();
		Callable<Void> connectRunnable = new Callable<Void>()
        {
			@Override
                public Void call() throws InterruptedException
                {
                    // keeps retrying until connected; the timeout task cancels this loop
                    boolean success = false;
                    // Each failed attempt sleeps retryPeriod and tries again; the loop ends on
                    // success or when Thread.sleep throws InterruptedException after cancellation
                    // or shutdownNow interrupts this thread.
                    while (!success)
                    {
                        try 
                        {
                        	URL url = new URL(ddUrl);
                            if (url.getProtocol().toLowerCase().equals("https")) {
				            	if(proxy != null)
				                {
				                	Logger.debug(this, "proxy is not null, proxy is " + proxy.toString());
				                	connection = (HttpsURLConnection) url.openConnection(proxy);
				                }
				                else{
				                	connection = (HttpsURLConnection) url.openConnection();
				                }
				                Logger.error(this, "yk runCheckDDTimeoutTask SSL DO_NOT_VERIFY");	
                            } else {	
                            	if(proxy != null)
                                {
                                	Logger.debug(this, "proxy is not null, proxy is " + proxy.toString());
                                	connection = (HttpURLConnection) url.openConnection(proxy);
                                }
                                else{
                                	connection = (HttpURLConnection) url.openConnection();
                                }
				                Logger.error(this, "old runCheckDDTimeoutTask");	
                            }
                            Logger.debug(this, "connecting................ DD file");
                            connection.connect();
                            // Headers are read before the finally block disconnects, because
                            // createResponser works only from these saved values.
                            contentType = connection.getHeaderField("Content-Type");
                            contentLength = connection.getHeaderField("Content-Length");
                            Logger.debug(DdConnector.class, "createResponser ContetntType:[" +contentType + "], contentLength:[" + contentLength + "]");
                            responser     = DdConnector.createResponser(fetcher);
                            // The token wakes the watchdog's poll, so it returns without
                            // cancelling anything.
                            responseQueue.offer(new Integer(0));
                            fetcher.setStatus(HttpConnection.OK);
                            Logger.debug(this, "dd connect is ok , so exit while");
                            success = true;
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            fetcher.setStatus(HttpConnection.ERR_NETWORK);
                            Logger.error(this, "MalformedURLException found but not timeout so continue connect");
                            Thread.sleep(retryPeriod);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.error(this, "IOException found but not timeout so continue connect");
                            // I/O failures set ERR_TIMEOUT while a malformed URL sets ERR_NETWORK,
                            // so the fetcher's status reflects which exception ended the latest
                            // failed attempt.
                            fetcher.setStatus(HttpConnection.ERR_TIMEOUT);
                            Thread.sleep(retryPeriod);
                        } finally {
                        	// Runs after every attempt, the successful one included, so no
                        	// connection stays open once the headers are saved.
                        	if(connection != null)
                 		       connection.disconnect();
                        }
                    }
                    return null;
                }
            };
            Runnable timeoutcheckRunnable = new Runnable()
            {
				@Override
                public void run()
                {
                    try
                    {
                        // Blocks up to timeoutMillis; null means the worker never offered its
                        // token in time, so every listed future is cancelled with interruption.
                        Integer poll = (Integer) responseQueue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
                        if(poll==null)//timeout
                        {
                        	for (Future<Void> future : futures) 
                        	{
                        		Logger.debug("future.cancel!");
                                future.cancel(true);
                            }
                        }                        
                    }
                    catch (InterruptedException e)
                    {
                        // shutdownNow in the caller's finally interrupts this poll when the worker
                        // has already succeeded, which lands here.
                        Logger.error(this, "timeoutcheckRunnable interruptedException happen maybe caused by connection succeed");
                        e.printStackTrace();
                    }
                }
            };
            // The future is added before the watchdog starts so that the watchdog's loop over
            // futures can see it.
            futures.add(service.submit(connectRunnable));
            service.execute(timeoutcheckRunnable);
        for (Future<Void> future : futures)
        {
            try
            {
            	
                // Blocks until the worker ends; a timeout cancel makes this throw
                // CancellationException, a failure inside the task gives ExecutionException, and
                // each case maps to HttpException 209 with status ERR_TIMEOUT.
                future.get();
                Logger.debug(this, "connect dd success!!!");
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                Logger.error(this, "connect dd FAIL!!!! InterruptedException happen so exit");
                fetcher.setStatus(HttpConnection.ERR_TIMEOUT);
                throw new HttpException(
                        209,
                        "InterruptedException occurs while opening the connection");
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
                Logger.error(this, "connect dd FAIL!!!! ExecutionException happen so exit");
                fetcher.setStatus(HttpConnection.ERR_TIMEOUT);
                throw new HttpException(
                        209,
                        "ExecutionException occurs while opening the connection");
            }
            catch (CancellationException e)
            {
            	e.printStackTrace();
                Logger.error(this, "connect dd FAIL!!!! CancellationException happen so exit");
                fetcher.setStatus(HttpConnection.ERR_TIMEOUT);
                throw new HttpException(
                		209,
                		"CancellationException occurs while opening the connection");
            } finally 
            {        	
            Logger.debug(this, "no matter dd connection success or not, service.shutdown()");
            if(connection != null)
            	   connection.disconnect();
            // shutdownNow interrupts any task still running, such as a watchdog still polling
            // after success, so neither thread outlives this call.
            service.shutdownNow();            
            }
        }
	}

}
