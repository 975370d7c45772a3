package com.inmobi.adtracker.androidsdk.config;

import com.inmobi.common.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds retry policy config related to events. Currently supports a max number
 * of requests and a max window.
 * 
 * The values can be updated from a json blob of the config.
 * 
 */
public class RetryConfig {
	/** Maximum number of requests that will be tried. Defaults to 1000 */
	int maxRequests = 1000;

	/**
	 * Maximum event report window in units of seconds. Defaults to 15 mins - 60
	 * * 15 = 900
	 */
	int maxWindow = 900;

	/**
	 * Created once per instance; retryDelays below starts out as the same list object, not a copy.
	 */
	final ArrayList defaultRetryDelays = createDefaultList();

	ArrayList retryDelays = defaultRetryDelays;

	public RetryConfig() {
		// An empty object keeps every field default, since each key's fallback is the field's
		// current value.
		updateFromJson(new JSONObject());
	}

	/**
	 * Max window in milli seconds
	 * 
	 * To convert mw from seconds to millis multiply *1000
	 * 
	 * @return time window in millis seconds.
	 */
	public int getWindowMillis() {
		// Example: the default 900 s gives 900000 ms. The int product stays exact only for mw up
		// to 2147483.
		return maxWindow * 1000;
	}

	/**
	 * Max requests that can be sent for each bucket of events
	 * 
	 * Default is 1000
	 * 
	 * @return number of requests
	 */
	public int getMaxRequests() {
		return maxRequests;
	}

	/**
	 * Delays between requests, to be applied for a log request before giving up
	 * on it.
	 * 
	 * The default set holds the delays 2 and 30.
	 * 
	 */
	private ArrayList createDefaultList() {
		ArrayList list = new ArrayList();
		list.add(2);
		list.add(30);
		return list;
	}

	public void updateFromJson(JSONObject json) {
		if (json != null) {
			// mr and mw take 0 to Integer.MAX_VALUE; an absent key keeps the current value.
			maxRequests = JsonUtil.getInt(json, "mr", maxRequests, 0, Integer.MAX_VALUE);

			maxWindow = JsonUtil.getInt(json, "mw", maxWindow, 0, Integer.MAX_VALUE);
		}
	}

	/**
	 * Only mr and mw are written; the retry delays are not part of the output.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("mr", maxRequests);
		json.put("mw", maxWindow);
		return json;
	}
}
