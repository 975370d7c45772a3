package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3's EasyTracker (an analytics service, not rebuilt): it keeps the
 * values set on it and sends nothing anywhere.
 */
public class EasyTracker {
	private static EasyTracker sInstance;
	private final Map<String, String> mValues = new HashMap<String, String>();

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}

	public void set(String key, String value) {
		mValues.put(key, value);
	}

	/**
	 * Empty here; Google Analytics v3 dispatches the hit.
	 */
	public void send(Map<String, String> params) {
	}
}
