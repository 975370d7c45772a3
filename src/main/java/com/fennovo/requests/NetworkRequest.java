/*
 * Base for requests that fetch a URL as a string, sharing across all instances a 25-entry LRU
 * cache of response bodies and a table of URLs being fetched. When one instance is fetching a URL,
 * another asking for the same URL waits on that table's monitor until the first finishes or about
 * ten seconds pass. It then uses the cached body if there is one. Each instance may load only one
 * URL, and cancel closes its connection and drops its table entry.
 */
package com.fennovo.requests;

import android.os.Process;
import android.support.v4.util.LruCache;

import com.octo.android.robospice.request.SpiceRequest;
import com.fennovo.core.SupportLog;
import com.fennovo.error.ServiceException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidParameterException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class NetworkRequest extends SpiceRequest {
		
	private static LruCache responseCache = new LruCache(25);
    protected HttpClient httpClient;
    protected boolean cancelled = false;
    
	private enum State {
		Open,
		Finished
	}
	
	/**
	 * Maps a URL to Open while it is being fetched and to Finished afterwards. It is also the
	 * monitor that every waiter and writer synchronizes and notifies on.
	 */
	static Dictionary activeRequests = new Hashtable<String, State>();
	
	String url;
	boolean cacheable = true;

	public NetworkRequest(Class clazz) {
		super(clazz);
	}

	public NetworkRequest(Class clazz, boolean cacheable) {
		super(clazz);        
		this.cacheable = cacheable;
	}

	public String loadUrl(String url) {
		try {
			if (this.url != null) {
				throw new InvalidParameterException("Can't load twice");
			}
			this.url = url;
			SupportLog.logInfo(NetworkRequest.class.getSimpleName(), url);
			
			synchronized(activeRequests){
				activeRequests.notifyAll();				
			}
			
			if (cacheable && responseCache.get(url) != null) {
				return (String) responseCache.get(url);
			}		
	
			if (cacheable){		
				synchronized (activeRequests) {
					if (activeRequests.get(url) != null) {
						long start = System.currentTimeMillis();
						
						// Each wait lasts at most ten seconds, and the elapsed check ends the loop
						// once ten seconds have passed since the first wait, so a waiter gives up
						// even if notified repeatedly while the URL stays Open.
						while (activeRequests.get(url) != null && activeRequests.get(url) == State.Open) {
							activeRequests.wait(10000);
							if (System.currentTimeMillis() - start >= 10000){
								break;
							}
						}
						// If nothing was cached, for example because the other fetch failed or the
						// wait ran out, this instance falls through and fetches the URL itself.
						if (responseCache.get(url) != null) {
							activeRequests.remove(url);
							activeRequests.notifyAll();
							return (String) responseCache.get(url);
						}						
					}
				}
				
				synchronized (activeRequests) {
					activeRequests.put(url, State.Open);
					activeRequests.notifyAll();
				}
			}
			
			httpClient = new DefaultHttpClient();
			HttpGet g = new HttpGet(url);
			HttpResponse response = httpClient.execute(g);
			InputStream stream = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
	
			String line = null;
			StringBuilder builder = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
			httpClient.getConnectionManager().shutdown();
			// Only 200 responses are cached. A 500 throws ServiceException, and any other status
			// is returned as a body without being cached.
			if (cacheable && response.getStatusLine().getStatusCode() == 200){
				responseCache .put(url, builder.toString());
			}
			
			if (response.getStatusLine().getStatusCode() == 500){
				throw new ServiceException();
			}
			
			if (cacheable){
				synchronized (activeRequests) {
					activeRequests.put(url, State.Finished);
					activeRequests.notifyAll();
				}
			}
			
			return builder.toString();
		} catch (Exception e){
			// Removing the entry and notifying lets threads waiting on this URL stop waiting and
			// fetch it themselves.
			if (cacheable){
				synchronized (activeRequests) {
					if (activeRequests.get(this.url) != null){						
						activeRequests.remove(this.url);
						activeRequests.notifyAll();
					}
				}
			}			
			throw NetworkRequest.<RuntimeException>sneakyThrow(e);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
	
	@Override
	public void cancel(){
		cancelled = true;
		if (httpClient != null){
	        // The connection manager is shut down on a separate low-priority thread, so cancel
	        // returns without waiting for it.
	        new Thread(new Runnable() {
				
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		            httpClient.getConnectionManager().shutdown();
		            
	    			if (cacheable){
						synchronized (activeRequests) {
							if (activeRequests.get(url) != null){						
								activeRequests.remove(url);
								activeRequests.notifyAll();
							}
						}
	    			}
		        }
	        }, "NetworkRequestClientCloser").start();
		}
	}

	@Override
	public boolean isCancelled(){
		return cancelled;
	}
}
