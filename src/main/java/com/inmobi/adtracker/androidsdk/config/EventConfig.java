package com.inmobi.adtracker.androidsdk.config;

import com.inmobi.common.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds event related config. Currently supports refresh interval and max
 * events.
 * 
 * The values can be updated from a json blob of the config.
 * 
 */
public class EventConfig {
	/**
	 * Refresh interval for events, in seconds. Defaults to 5 days(60 * 24 * 60
	 * * 5 = 432000).
	 */
	int refreshInterval = 60 * 24 * 60 * 5;

	/** Number of stored events that triggers an upload. Defaults to 1000. */
	int maxEvents = 1000;

	/** Sampling factor (sf) of events that will be reported. Defaults to 1000. */
	int samplingFactor = 1000;

	/**
	 * The threshold of events dump. This much number of events are allowed
	 * before the queue is dumped
	 */
	int dumpThreshold = 10;

	/** URL for reporting events */
	String reportUrl = "";

	/** Whether or not logging events is enabled */
	boolean enabled = false;

	/**
	 * An empty object keeps every field default.
	 */
	public EventConfig() {
		updateFromJson(new JSONObject());
	}

	/**
	 * Refresh interval for events.
	 * 
	 * @return refresh interval in seconds
	 */
	public int getRefreshInterval() {
		return refreshInterval;
	}

	/**
	 * Max events states how many stored events trigger an upload.
	 * 
	 * Default is 1000
	 * 
	 * @return number of events
	 */
	public int getMaxEvents() {
		return maxEvents;
	}

	/**
	 * Sampling factor (sf) of events that will be reported.
	 */
	public int getSamplingFactor() {
		return samplingFactor;
	}

	public String getReportUrl() {
		return reportUrl;
	}

	/**
	 * The threshold of events dump. This much number of events are allowed
	 * before the queue is dumped
	 */
	public int getDumpThreshold() {
		return dumpThreshold;
	}

	/**
	 * The integer keys take 1 to Integer.MAX_VALUE, unlike RetryConfig's 0 lower bound; absent
	 * keys keep current values.
	 */
	public void updateFromJson(JSONObject json) {
		if (json != null) {
			samplingFactor = JsonUtil.getInt(json, "sf",
					samplingFactor, 1, Integer.MAX_VALUE);

			dumpThreshold = JsonUtil
					.getInt(json, "dt", dumpThreshold, 1, Integer.MAX_VALUE);

			maxEvents = JsonUtil.getInt(json, "max", maxEvents, 1, Integer.MAX_VALUE);

			// In seconds; EventTracker adds it to the storage start time, also in seconds.
			refreshInterval = JsonUtil.getInt(json, "nri", refreshInterval, 1,
					Integer.MAX_VALUE);

			reportUrl = JsonUtil.getString(json, "url", reportUrl);
			// "e" is read here but toJson never writes it, so enabled is not carried into the
			// merged config string.
			enabled = JsonUtil.getBoolean(json, "e", enabled);
		}
	}

	/**
	 * Mirrors the keys of updateFromJson except "e".
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("dt", dumpThreshold);
		json.put("max", maxEvents);
		json.put("nri", refreshInterval);
		json.put("sf", samplingFactor);
		json.put("url", reportUrl);
		return json;
	}
}
