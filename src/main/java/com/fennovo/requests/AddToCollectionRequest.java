/*
 * Adds an item, identified by id, to the user's collection or releases it from there with a single
 * GET, using the stored user name and password filled into a URL template. The displayed count is
 * changed through the event bus before the call and changed back if the call fails, so listeners
 * see a net change of zero on failure. After the call a RouteCollectionRequest runs through the
 * supplied SpiceManager, and on success the cached marker's collection flag is updated.
 */
package com.fennovo.requests;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.greenrobot.event.EventBus;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.fennovo.core.ImageCache;
import com.fennovo.core.SettingManager;
import com.fennovo.error.NotOwnerException;
import com.fennovo.event.CountChangedEvent;
import com.fennovo.model.PointOfInterest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AddToCollectionRequest extends SpiceRequest {
	
	private int collectionId;
	private String username;
	private String password;
	private String url;
	private boolean collect;
	private SpiceManager callback;
	private RouteCollectionRequest routeRequest;

	@Override
	public Object loadDataFromNetwork() {
		return loadCollection();
	}

	public AddToCollectionRequest(int routeId, Context context, boolean checked, SpiceManager callback) {
		super(String.class);
		collectionId = routeId;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		username = p.getString("pref_username", "");
		password = p.getString("pref_password", "");
		// The template's [id], [user], [token] and [action] placeholders are filled in turn, with
		// the user name and password URL-encoded as UTF-8.
		url = SettingManager.getInstance(context).loginSettings.addToCollectionUrl.replace("[id]", routeId + "");
		try {
			url = url.replace("[user]", URLEncoder.encode(username, "UTF-8")).replace("[token]", URLEncoder.encode(password, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		url = url.replace("[action]", checked ? "collect" : "release");
		collect = checked;
		this.callback = callback;
		routeRequest = new RouteCollectionRequest(context);
	}

	public String loadCollection() {
		// adjust the count right away; it is corrected below if the server call fails
		if (collect) {
			EventBus.getDefault().post(new CountChangedEvent(1));
		} else {
			EventBus.getDefault().post(new CountChangedEvent(-1));
		}		
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet g = new HttpGet(url);
		Log.i(AddToCollectionRequest.class.getSimpleName(), "Changing collection state of " + collectionId);
		g.setHeader("X-Requested-With", "XMLHttpRequest");
		HttpResponse response = null;
		try {
			response = httpClient.execute(g);
			InputStream stream = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

			String line = null;
			StringBuilder builder = new StringBuilder();
			// readLine drops line breaks, so a multi-line body is returned joined into one line.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
			httpClient.getConnectionManager().shutdown();
			String result = builder.toString();

			// reload the collections list
			callback.execute(routeRequest, new com.octo.android.robospice.request.listener.RequestListener() {
				
				@Override
				public void onRequestSuccess(Object result) {
					handleList((List)result);	
				}
				
				public void handleList(List result){
					
				}
				
				@Override
				public void onRequestFailure(SpiceException spiceException) {
					
				}
			});
			
			// For checked true and status 403, +1 was posted before the call and -1 is posted
			// here. The catch below does not undo the thrown NotOwnerException again, so the net
			// change is 0. The collections reload above has already started whatever the status.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				// undo the count change
				if (!collect) {
					EventBus.getDefault().post(new CountChangedEvent(1));
				} else {
					EventBus.getDefault().post(new CountChangedEvent(-1));
				}	
				throw new NotOwnerException();
			}

			// update the cached PoI's collection state
			PointOfInterest poi = ImageCache.markerCache.get(collectionId);
			if (poi != null){
				// fromDatabase mirrors the new collection state on the in-memory marker, so later
				// reads of the cache see it.
				poi.fromDatabase = collect;
			}			
			
			return result;
			
		} catch (Exception e) {
			// undo the count change, unless the not-owner answer above undid it already
			if (!(e instanceof NotOwnerException)) {
				// Any other failure, such as a network error during execute, reverses the change
				// posted at the start: -1 after a collect, +1 after a release.
				EventBus.getDefault().post(new CountChangedEvent(collect ? -1 : 1));
			}
			throw AddToCollectionRequest.<RuntimeException>sneakyThrow(e);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
